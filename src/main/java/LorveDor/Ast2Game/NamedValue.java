/*
 * Holds one name with an int value; the runner argument is not kept.
 */
package LorveDor.Ast2Game;

final class NamedValue {

    public String name = null;
    public int value = 0;

    public NamedValue(ScriptRunner screen, String name, int value) {
        this.name = name;
        this.value = value;
    }
}
