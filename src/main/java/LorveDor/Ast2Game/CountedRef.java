/*
 * Wraps one loaded script with a use count that starts at one; retain adds one and release drops
 * the script.
 */
package LorveDor.Ast2Game;

final class CountedRef {

    public ScriptData target = null;
    public int refCount = 0;

    public CountedRef(ScriptRunner screen, ScriptData script) {
        this.target = script;
        retain();
    }

    public final void retain() {
        this.refCount++;
    }

    public final void release() {
        this.target = null;
    }
}
