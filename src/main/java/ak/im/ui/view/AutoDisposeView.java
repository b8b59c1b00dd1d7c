package ak.im.ui.view;

import com.uber.autodispose.AutoDisposeConverter;

/**
 * A screen that ends the streams bound to it when it goes away.
 */
public interface AutoDisposeView {
    <X> AutoDisposeConverter<X> bindAutoDispose();
}
