/*
 * One row of the scene-guide table, pairing a package name or a class name with a type. The parser
 * fills only one of the two, so both start as empty strings rather than null; type has no default.
 */
package com.valravan.videorecording.screen.recorder.main.scene.guide;

public class SceneGuideInfo {
    private int rowId;//数据库id
    private String pkg;//应用包名
    private String className;//应用类名
    private String type;//第三方应用类型(game,live,call)

    public SceneGuideInfo() {
        pkg = "";
        className = "";
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
