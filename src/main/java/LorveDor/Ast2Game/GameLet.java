/*
 * MIDlet entry point: the first start keeps the instance in app and builds the view, later starts
 * resume it, and destroy saves script globals once the view's script runner exists.
 */
package LorveDor.Ast2Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameLet extends MIDlet {

    public static GameLet app;
    private GameView view;

    public void startApp() {
        if (app == null) {
            app = this;
        }
        if (view == null) {
            view = new GameView();
        } else {
            view.showNotify();
        }
        Display.getDisplay(this).setCurrent(view);
    }

    public void pauseApp() {
        if (view != null) {
            view.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (view != null && view.screen != null) {
            ScriptRunner.saveGlobals();
        }
    }
}
