package ak.im.module;

/**
 * A country of the country list (for phone numbers): its name, dialing code (countryNumber),
 * region code, and the name's pinyin and first letter, the list's sort key and section.
 */
public class CountryModel {
    public String countryName;
    public String countryNumber;
    public String region;
    public String countryNamePinYin;
    public String countryNameFirstLetter;

    public CountryModel(String countryName, String countryNumber, String region) {
        this.countryName = countryName;
        this.countryNumber = countryNumber;
        this.region = region;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryNumber() {
        return countryNumber;
    }

    public String getRegion() {
        return region;
    }

    public String getCountryNamePinYin() {
        return countryNamePinYin;
    }

    public void setCountryNamePinYin(String countryNamePinYin) {
        this.countryNamePinYin = countryNamePinYin;
    }

    public String getCountryNameFirstLetter() {
        return countryNameFirstLetter;
    }

    public void setCountryNameFirstLetter(String countryNameFirstLetter) {
        this.countryNameFirstLetter = countryNameFirstLetter;
    }
}
