/*
 * Runs a callback only after an image check lets it through. A token answer with return code 0
 * starts the check of the file under its name plus ".jpg", on an io thread with results on the
 * main thread. Check codes 501 and 502 toast a refusal and skip the callback, and any other code
 * invokes it with the stored text. A nonzero token code, a thrown exception or an error from
 * either request also invokes it. Both answers are logged to the image recognition topic.
 */
package ak.im.ui.activity;

import ak.im.module.CheckImgResult;
import ak.im.module.ImageTokenResult;
import ak.im.net.ApiObserver;
import ak.im.R;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * The image check before a new group avatar is set: the answer to the image-token request starts
 * the check of the file, and the callback gets the text (the avatar's path) unless the check
 * refuses the picture.
 */
class DealHeadObserver extends ApiObserver<ImageTokenResult> {
    final File file;
    final Function1<? super String, ?> callback;
    final String text;
    final ActivityHost activity;

    /**
     * All four values are kept as given, and the callback always receives text unchanged.
     */
    DealHeadObserver(final File file, final Function1<? super String, ?> callback, final String text, final ActivityHost activity) {
        this.file = file;
        this.callback = callback;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public void onNext(ImageTokenResult imageTokenResult) {
        if (imageTokenResult.getReturn_code() == 0) {
            try {
                AkeyChatUtils.checkImage(imageTokenResult, file, file.getName() + ".jpg").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<CheckImgResult>() {
                    @Override
                    public void onNext(CheckImgResult checkImgResult) {
                        // Only these two codes hold the callback back: for example 501 gives the
                        // toast, while 0 or 200 passes text on.
                        if (checkImgResult.getCode() == 501 || checkImgResult.getCode() == 502) {
                            activity.getIBaseActivity().showToast(R.string.check_failed_hint);
                        } else {
                            callback.invoke(text);
                        }
                        AKCCheckPoint.aliyunLog(() -> "check img result is : " + checkImgResult.getCode() + " ,content is :" + checkImgResult.getContent(),
                                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
                    }

                    @Override
                    public void onError(Throwable err) {
                        // The base error handling runs first; the callback still runs, so a failed
                        // check does not block it.
                        super.onError(err);
                        callback.invoke(text);
                    }
                });
            } catch (Exception e) {
                // Covers failures in setting up the check, before any request is subscribed.
                callback.invoke(text);
            }
        } else {
            callback.invoke(text);
        }
        AKCCheckPoint.aliyunLog(() -> "get img token result is : " + imageTokenResult.getReturn_code() + " ,msg is :" + imageTokenResult.getReturn_msg(),
                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
    }

    @Override
    public void onError(Throwable err) {
        super.onError(err);
        callback.invoke(text);
    }
}
