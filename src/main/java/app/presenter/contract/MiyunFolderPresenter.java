package app.presenter.contract;

/**
 * Manages the folders of the secret cloud: lists them with the cloud's capacity, and creates,
 * renames and deletes them.
 */
public interface MiyunFolderPresenter {
    void queryMiyunClassify();

    void queryMiyunCapacity();

    /**
     * Asks the server whether a folder name can be used; the answer shows as the name tip.
     */
    void checkNameValidity(String name);

    void createMiyunClassify(String name);

    void modifyMiyunClassify(String name, long id);

    void deleteMiyunClassify(long id);

    void destory();
}
