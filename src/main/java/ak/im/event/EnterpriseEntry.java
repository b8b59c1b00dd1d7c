/*
 * Refers to an enterprise either by id string or by EnterpriseInfo; whichever constructor is used,
 * the other field stays null.
 */
package ak.im.event;

import ak.im.module.EnterpriseInfo;

public class EnterpriseEntry {
    public EnterpriseInfo enterprise;
    public String id;

    public EnterpriseEntry(String s){
        id = s;
    }

    public EnterpriseEntry(EnterpriseInfo e){
        enterprise = e;
    }
}
