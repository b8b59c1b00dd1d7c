package ak.im.modules.dlp;

import java.util.List;

/**
 * The data-leak-prevention limits of a sent file: the lowest confidentiality level a reader must
 * have, and the devices, server areas and users that may open it. A null value means no limit of
 * that kind (DLPManger turns defaults into nulls before sending and back after receiving).
 */
public class DLPInfo {
    private String levelName;
    private List<String> devicesNameList;
    private List<String> areaNameList;
    private List<String> accessUserNameList;

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public List<String> getDevicesNameList() {
        return devicesNameList;
    }

    public void setDevicesNameList(List<String> devicesNameList) {
        this.devicesNameList = devicesNameList;
    }

    public List<String> getAreaNameList() {
        return areaNameList;
    }

    public void setAreaNameList(List<String> areaNameList) {
        this.areaNameList = areaNameList;
    }

    public List<String> getAccessUserNameList() {
        return accessUserNameList;
    }

    public void setAccessUserNameList(List<String> accessUserNameList) {
        this.accessUserNameList = accessUserNameList;
    }
}
