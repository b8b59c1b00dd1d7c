package ak.im.ui.activity;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.AutoDisposeConverter;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

/** Base of the app's fragments: its host activity is an ActivityHost. */
public class BaseFragment extends Fragment {
    /** The host activity, from onAttach on. */
    protected Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    protected ActivityHost getSupportActivity() {
        return (ActivityHost) getActivity();
    }

    protected void showToast(String msg) {
        getSupportActivity().getIBaseActivity().showToast(msg);
    }

    /** Streams bound with this are disposed when the fragment reaches ON_DESTROY. */
    public <X> AutoDisposeConverter<X> bindAutoDispose() {
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY));
    }
}
