/*
 * Stand-in for Android-PickerView's IPickerViewData (com.contrarywind.interfaces, not served on
 * Maven Central): an item that gives the text a WheelView shows for it.
 */
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
