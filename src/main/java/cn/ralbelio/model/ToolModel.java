/*
 * Holds a tool's name and six boolean flags, all of them set through the constructor and
 * changeable with setters.
 */
package cn.ralbelio.model;

public class ToolModel {

    /**
     * Public, so it can be written directly as well as through setToolName.
     */
    public String toolName;
    private boolean needSelected;
    private boolean isPro;
    private boolean collapsed;
    /**
     * Public like toolName, so direct writes bypass setSelected.
     */
    public boolean selected;
    private boolean defaultSelected;
    private boolean doubleSelected;

    // 构造函数
    public ToolModel(String toolName, boolean needSelected, boolean isPro, boolean collapsed, boolean selected, boolean defaultSelected,boolean doubleSelected) {
        // The arguments are stored in the same order as the constructor's parameters.
        this.toolName = toolName;
        this.needSelected = needSelected;
        this.isPro = isPro;
        this.collapsed = collapsed;
        this.selected = selected;
        this.defaultSelected = defaultSelected;
        this.doubleSelected = doubleSelected;

    }

    // Getter 方法


    public String getToolName() {
        return toolName;
    }

    public boolean isNeedSelected() {
        return needSelected;
    }

    public boolean isPro() {
        return isPro;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDefaultSelected() {
        return defaultSelected;
    }
    /**
     * The lower-case d breaks the naming pattern of the other getters, so callers must use this
     * exact name.
     */
    public boolean isdoubleSelected() {
        return doubleSelected;
    }

    public void setToolName(String toolName) {
        this.toolName = toolName;
    }

    public void setNeedSelected(boolean needSelected) {
        this.needSelected = needSelected;
    }

    /**
     * Sets the isPro field.
     */
    public void setPro(boolean isPro) {
        this.isPro = isPro;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDefaultSelected(boolean defaultSelected) {
        this.defaultSelected = defaultSelected;
    }

    public void setDoubleSelected(boolean doubleSelected) {
        this.doubleSelected = doubleSelected;
    }
}
