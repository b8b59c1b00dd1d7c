/*
 * Holds an ArrayList of PhotoModel by reference, so later changes to the list stay visible through
 * it.
 */
package ak.im.event;

import ak.im.module.PhotoModel;

import java.util.ArrayList;

public class PhotoListHolder {
    public ArrayList<PhotoModel> photos;
    public PhotoListHolder(ArrayList<PhotoModel> p){
        photos = p;
    }
}
