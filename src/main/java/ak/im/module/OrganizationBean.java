package ak.im.module;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One department of the enterprise's organisation tree.
 */
public class OrganizationBean {
    public String mId;
    public String mParentId;
    /**
     * The department's own name.
     */
    public String mDepartment;
    /**
     * A group within the department, as a user entered it.
     */
    public String mGroup;
    /**
     * How many people the department holds, its sub-departments included.
     */
    public int mCount;
    private int level;
    private int mPriority;
    private boolean virtual;
    private boolean expanded;
    private String detailOrgName;
    private ArrayList<String> childIds = new ArrayList<>();

    public String getmId() {
        return mId;
    }

    public String getmParentId() {
        return mParentId;
    }

    /**
     * Depth in the tree; the top departments are at 0.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Sort order among siblings.
     */
    public int getmPriority() {
        return mPriority;
    }

    public void setmPriority(int mPriority) {
        this.mPriority = mPriority;
    }

    /**
     * A virtual department only groups others; nobody can be placed in it.
     */
    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Ids of the direct sub-departments.
     */
    public ArrayList<String> getChildIds() {
        return childIds;
    }

    public void setChildIds(ArrayList<String> childIds) {
        this.childIds = childIds == null ? new ArrayList<>() : childIds;
    }

    /**
     * The department's full name, from the top of the tree down.
     */
    public String getDetailOrgName() {
        return TextUtils.isEmpty(detailOrgName) ? mDepartment : detailOrgName;
    }

    public void setDetailOrgName(String detailOrgName) {
        this.detailOrgName = detailOrgName;
    }

    public String getDisplayName() {
        return mDepartment;
    }

    /**
     * The name to show for a chosen department: its full name.
     */
    public String getmDepartmentDisplayName() {
        return getDetailOrgName();
    }

    /**
     * Departments are equal when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrganizationBean)) return false;
        return mId != null && mId.equals(((OrganizationBean) o).mId);
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }

    @Override
    public String toString() {
        return "OrganizationBean{" + mId + ",parent=" + mParentId + "," + mDepartment + ",level=" + level + "}";
    }
}
