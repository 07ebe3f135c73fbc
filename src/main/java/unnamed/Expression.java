/*
 * Holds one record of values read from a stream, where each entry's position matches a code's
 * position in RoleTable's shared table, so getString and getValue look a code up there and then
 * read the same index here. readData parses each entry by its type into a literal, a pair, or a
 * left-to-right arithmetic chain. evaluateAll then computes values in entry order, with
 * evaluateOperand taking operands either from this record or from the role that GameView's data
 * selects. After evaluation, codes 2 and 4 take copies of codes 3 and 5, and the field result
 * takes code 13.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import LorveDor.Ast2Game.GameView;

public final class Expression
{
    /**
     * Returns null when RoleTable has no such code; otherwise returns the raw text read for that
     * entry, which for a type 0 entry is the number as written.
     */
    public final String getString(byte code)
    {
        int idx = RoleTable.indexOf(code);
        if(idx >= 0)
        {
            return strings[idx];
        } else
        {
            return null;
        }
    }

    /**
     * Returns 0 for a code that RoleTable lacks, so to callers an absent code and a stored zero
     * look the same.
     */
    public final int getValue(byte code)
    {
        int idx = RoleTable.indexOf(code);
        if(idx >= 0)
        {
            return values[idx];
        } else
        {
            return 0;
        }
    }

    /**
     * Writes one result per entry into adjustedValues, walking entries in order. readData passes
     * the values array itself, so an operand that reads this record's code 1 sees a computed value
     * only if code 1 sits at an earlier position, and 0 otherwise. With isDisplay false, type 0
     * and type 2 entries take their first number; with isDisplay true, type 0 entries are left as
     * they are and type 2 entries add their second number while evaluated is set.
     */
    private void evaluateAll(int adjustedValues[], boolean isDisplay)
    {
        for(int i = 0; i < count; i++)
        {
            // Entries with no parsed numbers, which readData gives type 1, are skipped and keep
            // whatever adjustedValues already holds.
            if(operands[i] == null)
            {
                continue;
            }
            if(types[i] == 1)
            {
                adjustedValues[i] = 0;
                continue;
            }
            if(types[i] == 2)
            {
                if(isDisplay)
                {
                    if(evaluated)
                    {
                        adjustedValues[i] += operands[i][1];
                    }
                } else
                {
                    adjustedValues[i] = operands[i][0];
                }
                continue;
            }
            if(types[i] == 0)
            {
                if(!isDisplay)
                {
                    adjustedValues[i] = operands[i][0];
                }
                continue;
            }
            // first operand, then groups of four: unused, operator, value, operand type
            int index = 0;
            // Evaluation runs strictly left to right with no precedence: {2,0, 0,5,3,0, 0,7,4,0}
            // gives 2 + 3 = 5, then 5 * 4 = 20.
            int length = operands[i].length;
            int result = evaluateOperand(operands[i][index], operands[i][index + 1]);
            index += 2;
            do
            {
                // A chain holding only the first operand pair yields that operand alone; otherwise
                // the loop ends once index passes the last group of four.
                if(length == 2 || index >= length)
                {
                    break;
                }
                int operandVal = evaluateOperand(operands[i][index + 2], operands[i][index + 3]);
                // Operator codes 5 to 8 add, subtract, multiply and divide; any other code skips
                // the operand and leaves result unchanged. Division truncates toward zero, so 7 /
                // 2 gives 3, and a zero divisor throws ArithmeticException, which readData
                // catches.
                switch(operands[i][index + 1])
                {
                case 5:
                    result += operandVal;
                    break;

                case 6:
                    result -= operandVal;
                    break;

                case 7:
                    result *= operandVal;
                    break;

                case 8:
                    result /= operandVal;
                    break;
                }
                index += 4;
            } while(true);
            adjustedValues[i] = result;
        }

    }

    /**
     * Type 0 and unknown types use the literal; 1 reads this expression's own code 1 value; 2 to 4
     * read codes 1, 3 and 5 from the role that GM.gmp int 6 names, or from this expression if
     * there is none.
     */
    private int evaluateOperand(int baseValue, int operandType)
    {
        // The role is only tested for null here; when a role exists, RoleTable.getRoleValue
        // fetches the same role again and reads the attribute from it.
        Role targetRole;
        if(GameView.instance.data.roles == null)
        {
            targetRole = null;
        } else
        {
            targetRole = GameView.instance.data.roles.get(GameView.instance.data.resourceIds[6]);
        }
        int result;
        switch(operandType)
        {
        case 0:
            result = baseValue;
            break;

        case 1:
            int ownIdx = RoleTable.indexOf((byte)1);
            result = ownIdx >= 0 ? values[ownIdx] : 0;
            break;

        case 2:
            if(targetRole == null)
            {
                int idx = RoleTable.indexOf((byte)1);
                result = idx >= 0 ? values[idx] : 0;
            } else
            {
                result = RoleTable.getRoleValue((byte)1);
            }
            break;

        case 3:
            if(targetRole == null)
            {
                int idx = RoleTable.indexOf((byte)3);
                result = idx >= 0 ? values[idx] : 0;
            } else
            {
                result = RoleTable.getRoleValue((byte)3);
            }
            break;

        case 4:
            if(targetRole == null)
            {
                int idx = RoleTable.indexOf((byte)5);
                result = idx >= 0 ? values[idx] : 0;
            } else
            {
                result = RoleTable.getRoleValue((byte)5);
            }
            break;

        default:
            result = baseValue;
            break;
        }
        return result;
    }

    /**
     * Expects four header bytes that are skipped, a short entry count, and then for each entry a
     * type byte followed by a string read with StreamUtil.readString. Any exception is printed and
     * stops reading, leaving the arrays filled up to the failing entry and values possibly null.
     */
    private void readData(DataInputStream dataInputStream)
    {
        try
        {
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            count = dataInputStream.readShort();
            strings = new String[count];
            operands = new int[count][];
            types = new byte[count];
            String rawVal;
            for(int i = 0; i < count; i++)
            {
                types[i] = dataInputStream.readByte();
                strings[i] = StreamUtil.readString(dataInputStream);
                rawVal = strings[i];
                byte exprType = types[i];
                switch(exprType)
                {
                case 0:
                    int val[] = new int[1];
                    // A type 0 string must be a single integer, so 12 becomes {12}; anything else
                    // makes parseInt throw.
                    val[0] = Integer.parseInt(rawVal);
                    operands[i] = val;
                    break;

                // The default label sits before case 2, so every type other than 0 and 1 falls
                // into the same comma-list parsing.
                default:
                case 2:
                    // Type 2 strings, and the operand chains of other types, are comma separated
                    // integers, so "4,-2" becomes {4, -2}; an empty field throws on parsing.
                    String strArray[];
                    if(rawVal == null)
                    {
                        strArray = null;
                    } else
                    {
                        // split on commas
                        Vector vector = new Vector();
                        StringBuffer stringBuffer = new StringBuffer();
                        for(int j = 0; j < rawVal.length(); j++)
                            if(rawVal.charAt(j) == ',')
                            {
                                vector.addElement(stringBuffer.toString());
                                stringBuffer.delete(0, stringBuffer.toString().length());
                            } else
                            {
                                stringBuffer.append(rawVal.charAt(j));
                            }

                        vector.addElement(stringBuffer.toString());
                        strArray = new String[vector.size()];
                        vector.copyInto(strArray);
                    }
                    int intArray[] = new int[strArray.length];
                    for(int j = 0; j < strArray.length; j++)
                    {
                        intArray[j] = Integer.parseInt(strArray[j]);
                    }

                    operands[i] = intArray;
                    break;
                case 1:
                    operands[i] = null;
                    break;
                }
            }

            // values is allocated only after all entries have parsed, and evaluateAll then fills
            // it in entry order.
            values = new int[count];
            evaluateAll(values, false);
            // Code 2 mirrors code 3 and code 4 mirrors code 5 after evaluation; a copy happens
            // only when the target code exists in RoleTable.
            int sourceIdx = RoleTable.indexOf((byte)3);
            int copyIdx = RoleTable.indexOf((byte)2);
            if(copyIdx >= 0)
            {
                values[copyIdx] = values[sourceIdx];
            }
            sourceIdx = RoleTable.indexOf((byte)5);
            copyIdx = RoleTable.indexOf((byte)4);
            if(copyIdx >= 0)
            {
                values[copyIdx] = values[sourceIdx];
            }
            // result keeps its default 0 when code 13 is absent.
            int resultIdx = RoleTable.indexOf((byte)13);
            if(resultIdx >= 0)
            {
                result = values[resultIdx];
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public Expression(DataInputStream dataInputStream)
    {
        // evaluated affects only display passes of evaluateAll, not the load pass that readData
        // runs.
        evaluated = true;
        readData(dataInputStream);
    }

    /**
     * Number of entries, taken from the stream's short count; strings, operands, types and values
     * all have this length.
     */
    private int count;
    public String strings[];
    /**
     * Parsed numbers per entry: one literal for type 0, null for type 1, and the comma list for
     * every other type.
     */
    public int operands[][];
    public byte types[];
    /**
     * Evaluated result per entry, indexed like strings and types by RoleTable position.
     */
    public int values[];
    private boolean evaluated;
    public int result;
}
