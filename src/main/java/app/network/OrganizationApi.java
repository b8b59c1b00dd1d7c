/*
 * Retrofit service that fetches the department list from app/getdepartments and emits it as one
 * RxJava list of OrganizationBean.
 */
package app.network;

import ak.im.module.OrganizationBean;

import java.util.ArrayList;

import io.reactivex.Observable;

import retrofit2.http.GET;

public interface OrganizationApi {

    @GET("app/getdepartments")
    Observable<ArrayList<OrganizationBean>> getOrganizations();

}
