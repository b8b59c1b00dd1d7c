package app.network;

import ak.im.module.OrganizationBean;

import java.util.ArrayList;

import dc.z;

import nf.f_2;

public interface OrganizationApi {

    /**
     * Takes no parameters, so the whole department list arrives in one call.
     */
    @f_2("app/getdepartments")
    z<ArrayList<OrganizationBean>> getOrganizations();

}
