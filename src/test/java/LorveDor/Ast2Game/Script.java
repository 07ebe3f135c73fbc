package LorveDor.Ast2Game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles a script in the /script format that ScriptData reads. An operand is two words, a tag
 * and a value: L (literal), G (global), S (slot, one lookup), S + n (n lookups), or stack(cell).
 */
public final class Script {

    /**
     * stack(cell) gives -2 and below, so it never meets L, G or S + n.
     */
    public static final int L = 0;
    public static final int G = -1;
    public static final int S = 1;

    private final List<Integer> words = new ArrayList<Integer>();
    private final List<Integer> instructions = new ArrayList<Integer>();
    private final List<String> strings = new ArrayList<String>();
    private final Map<String, Integer> labels = new HashMap<String, Integer>();
    private final Map<Integer, String> fixups = new HashMap<Integer, String>();
    private int version = 1;
    private String author = "Ast2";

    public static int stack(int cell) {
        return -cell - 2;
    }

    /** Appends an instruction with its raw operand words. */
    public Script op(int opcode, int... operandWords) {
        instructions.add(opcode);
        // Each instruction is two ints: the opcode and the index of its first operand word.
        instructions.add(words.size());
        for (int word : operandWords) {
            words.add(word);
        }
        return this;
    }

    /** Marks the next instruction as a jump target. */
    public Script label(String name) {
        // The label value counts ints in the instruction list, two per instruction, so after three
        // ops it is 6.
        labels.put(name, instructions.size());
        return this;
    }

    /** Appends an instruction whose raw word 0 is the index of a label. */
    public Script jump(int opcode, String label) {
        // Word 0 is a placeholder filled in by bytes(), so a jump may name a label set later. A
        // label that is never set fails there.
        fixups.put(words.size(), label);
        return op(opcode, 0);
    }

    /** Adds a string to the table and gives its index. */
    public int string(String text) {
        strings.add(text);
        return strings.size() - 1;
    }

    public Script header(int version, String author) {
        this.version = version;
        this.author = author;
        return this;
    }

    public byte[] bytes() throws IOException {
        for (Map.Entry<Integer, String> fixup : fixups.entrySet()) {
            words.set(fixup.getKey(), labels.get(fixup.getValue()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(version);
        out.writeUTF(author);
        out.writeInt(0);
        writeInts(out, words);
        out.writeInt(strings.size());
        for (String text : strings) {
            out.writeUTF(text);
        }
        writeInts(out, instructions);
        return bytes.toByteArray();
    }

    private static void writeInts(DataOutputStream out, List<Integer> values) throws IOException {
        out.writeInt(values.size());
        for (int value : values) {
            out.writeInt(value);
        }
    }
}
