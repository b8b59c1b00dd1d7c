/*
 * Groups fragment changes so each one is begun, filled in by a callback and committed in a single
 * step. startFrame builds a new fragment by reflection, sets its arguments and slide animations,
 * adds it to a container and pushes it on the back stack under the same tag. stopFrame removes a
 * given fragment the same way.
 */
package ak.im.ui.activity.lock;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ak.im.res.AnimRes;

public class FrameSwitcher {
    private FragmentManager fragmentManager;

    public FrameSwitcher(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Commits straight after the callback runs, so a WorkAction should only stage operations on
     * the transaction it is given and must not commit it itself.
     */
    public void exec(WorkAction action){
        FragmentTransaction ft=fragmentManager.beginTransaction();
        action.work(ft);
        ft.commit();
    }

    public void startFrame(int containerId,Class<? extends Fragment>fragmentClass,String tag,Bundle args){
        exec(new WorkAction() {
            @Override
            public void work(FragmentTransaction ft) {
                Fragment f;
                try {
                    // Needs a public no-argument constructor; if construction fails, the exception
                    // is only printed and the empty transaction is still committed.
                    f=fragmentClass.newInstance();
                    if(args!=null)
                        f.setArguments(args);
                    ft.setCustomAnimations(AnimRes.right_enter_anim,AnimRes.right_exit_anim);
                    ft.add(containerId,f,tag);
                    // Uses the tag both to find the fragment and to name its back stack entry.
                    ft.addToBackStack(tag);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void stopFrame(Fragment f){
        exec(new WorkAction() {
            @Override
            public void work(FragmentTransaction ft) {
                ft.remove(f);
            }
        });
    }

    interface WorkAction{
        void work(FragmentTransaction ft);
    }
}
