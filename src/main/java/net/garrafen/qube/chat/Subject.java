package net.garrafen.qube.chat;

/**
 * A subject of the catalog (SubjectCatalog, SubjectCatalog2): a domain such as 수학, or a subject
 * under it such as 수학I, with the colours it is drawn in.
 */
public class Subject {

    private final int id;
    private final String name;
    private final int code;
    private final String parentName;
    private final int parentCode;
    private final int colorResId;
    private final int backgroundResId;

    /**
     * A domain has no parent: parentName null and parentCode -1. The catalogs' placeholder rows
     * carry -1 for the code and both resources.
     */
    public Subject(int id, String name, int code, String parentName, int parentCode, int colorResId, int backgroundResId) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.parentName = parentName;
        this.parentCode = parentCode;
        this.colorResId = colorResId;
        this.backgroundResId = backgroundResId;
    }

    /** Catalog id of the subject. */
    public int getId() {
        return id;
    }

    /** Name shown for the subject, e.g. "수학I". */
    public String getName() {
        return name;
    }

    /** Server code of the subject: the DomCode of a domain, the SubCode of a subject under one. */
    public int getCode() {
        return code;
    }

    /** Name of the domain the subject belongs to; null for a domain. */
    public String getParentName() {
        return parentName;
    }

    /** Server code (DomCode) of the domain the subject belongs to; -1 for a domain. */
    public int getParentCode() {
        return parentCode;
    }

    /** Colour resource of the subject's domain. */
    public int getColorResId() {
        return colorResId;
    }

    /** Background (selector) drawable of the subject's domain. */
    public int getBackgroundResId() {
        return backgroundResId;
    }
}
