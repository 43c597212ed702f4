package cn.ralbelio.model;

public class EmojModel {
    private int id;
    private String name;
    /**
     * Uses a boxed Boolean, so it holds null only if setIsPro(null) is called.
     */
    private Boolean isPro;
    private String subgroup;
    private String maingroup;
    private String copyright;
    private String note;
    private String englishnote;
    private String chinesesubgroup;
    /**
     * Boxed like isPro, so it is null if null is passed to the constructor or setter.
     */
    private Boolean showBG;

    public EmojModel(int id, String name, String subgroup, String maingroup, String copyright, String note, String englishnote, String chinesesubgroup, Boolean showBG) {
        this.id = id;
        // Always true at construction, whatever the other arguments are.
        this.isPro = true;
        this.name = name;
        this.subgroup = subgroup;
        this.maingroup = maingroup;
        this.copyright = copyright;
        this.note = note;
        this.englishnote = englishnote;
        this.chinesesubgroup = chinesesubgroup;
        this.showBG = showBG;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the boxed value, so unboxing it throws if it was set to null.
     */
    public Boolean getIsPro() {
        return isPro;
    }

    public void setIsPro(Boolean isPro) {
        this.isPro = isPro;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubgroup() {
        return subgroup;
    }

    public void setSubgroup(String subgroup) {
        this.subgroup = subgroup;
    }

    public String getMaingroup() {
        return maingroup;
    }

    public void setMaingroup(String maingroup) {
        this.maingroup = maingroup;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEnglishnote() {
        return englishnote;
    }

    public void setEnglishnote(String englishnote) {
        this.englishnote = englishnote;
    }

    public String getChinesesubgroup() {
        return chinesesubgroup;
    }

    public void setChinesesubgroup(String chinesesubgroup) {
        this.chinesesubgroup = chinesesubgroup;
    }

    public Boolean getShowBG() {
        return showBG;
    }

    public void setShowBG(Boolean showBG) {
        this.showBG = showBG;
    }
}
