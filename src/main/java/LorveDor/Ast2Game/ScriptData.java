/*
 * Reads a compiled script from the /script/ resources: a version int that must be 1, the author
 * string Ast2, one skipped int, then three counted tables read into operands, strings and
 * instructions.
 */
package LorveDor.Ast2Game;

import java.io.DataInputStream;
import java.io.InputStream;

import unnamed.StreamUtil;

/**
 * One script loaded from /script/<name>: operand words, strings and instructions.
 */
public final class ScriptData {

    public int[] operands;
    public String[] strings;
    public int[] instructions;
    public int index = 0;
    public String scriptName = null;

    public ScriptData(String file) {
        this.scriptName = file;
        // Loading happens in the constructor; a failure prints a message and leaves the unread
        // tables null.
        loadScript(file);
    }

    /**
     * Drops the three tables but keeps scriptName.
     */
    public final void clear() {
        this.operands = null;
        this.strings = null;
        this.instructions = null;
    }

    private void loadScript(String scr_name) {
        Class class0;
        class0 = scr_name.getClass();
        // The String class is used only to reach the resource loader; the name is appended to
        // /script/.
        InputStream input = class0.getResourceAsStream("/script/" + scr_name);
        DataInputStream dis = new DataInputStream(input);
        int i;
        try {
            if (1 != dis.readInt()) { //版本不对
                System.out.println("the ver error");
                throw new Exception();
            }
            if (!StreamUtil.readString(dis).equals("Ast2")) { //作者信息不对
                System.out.println("the author error");
                throw new Exception();
            }
            dis.readInt();
            // Each table is an int count followed by that many entries; strings go through
            // StreamUtil.readString, the same reader used for the author check.
            int scr_opcount = dis.readInt(); //读指令数量
            this.operands = new int[scr_opcount];
            for (i = 0; i < scr_opcount; i++) {
                this.operands[i] = dis.readInt();
            }

            int scr_strcount = dis.readInt(); //读字符串数
            this.strings = new String[scr_strcount];
            for (i = 0; i < scr_strcount; i++) {
                this.strings[i] = StreamUtil.readString(dis);
            }
            
            int scr_jmpcount = dis.readInt(); //读跳转标签数
            this.instructions = new int[scr_jmpcount];
            for (i = 0; i < scr_jmpcount; i++) {
                this.instructions[i] = dis.readInt();
            }
            dis.close();

        } catch (Exception e) {
            // Any failure, including the version or author checks, lands here; tables read before
            // the failure keep their contents, so a partly loaded script can remain.
            String debs = "not enough memory error:" + scr_name;
            System.out.println(debs);
            e.printStackTrace();
            try {
                dis.close();
            } catch (Exception ee) {
            }
            return;
        }
    }
}
