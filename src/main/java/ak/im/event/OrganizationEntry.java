/*
 * Pairs an OrganizationBean with a code string and an int level.
 */
package ak.im.event;

import ak.im.module.OrganizationBean;

public class OrganizationEntry {
    /**
     * Static, so every instance shares them; they are not final.
     */
    public static int typeDepartment = 1;
    public static int typeStaff = 2;
    public OrganizationBean organization;
    public String code;
    /**
     * The constructor does not set level, so it starts at 0.
     */
    public int level;

    public OrganizationEntry(OrganizationBean org, String c){
        organization = org;
        code = c;
    }
}
