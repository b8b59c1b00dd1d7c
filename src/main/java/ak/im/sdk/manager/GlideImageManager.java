/*
 * Loads and displays images for an IM client through Glide: avatars for users, groups, channels
 * and bots, chat-message images and GIFs, emoticons, logos and view backgrounds. Most display
 * methods first resolve the given key or URL through getRealUrl, which turns a storage key into a
 * download URL and rewrites the cloud prefix. They then pick a default drawable to use as both
 * placeholder and error image, skip the load when the hosting activity is destroyed, and hand the
 * request to Glide. Avatar methods check a weak-reference bitmap map first, and a second map
 * records local attachment paths per ref flag and id; failed chat-image loads remove entries from
 * that second map. Group avatars without a URL are composed in the background from up to five
 * member avatars into a 100x100 file, with pendingAvatarTasks preventing duplicate jobs, and an
 * event is posted when the file is written. The download helpers return cold RxJava Observables
 * that do blocking work on whichever thread subscribes.
 */
package ak.im.sdk.manager;

import ak.glide.AKGlideModule;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Emoticon;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.ui.activity.ActivityHost;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.request.transition.Transition;

import com.bumptech.glide.signature.ObjectKey;

import io.reactivex.functions.Function;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ak.im.event.ComposedGroupAvatarEvent;

import ak.im.net.ApiObserver;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import ak.im.res.BroadcastHelper;
import ak.im.R;
import ak.im.res.DrawableRes2;

import io.reactivex.schedulers.Schedulers;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlideImageManager {
    /**
     * Maps a URL or key to a weakly held bitmap, so an entry stops yielding a bitmap once nothing
     * else holds that bitmap strongly; getOneBitmap then returns null. It is created in the
     * constructor and filled only through addIntoMap.
     */
    private HashMap<String, WeakReference<Bitmap>> oneBitmapCache = null;
    /**
     * Maps the string isRef+attachment id (true and 42 give the key true42) to a local file path;
     * it is created lazily by addCachedPath and stays null until the first add.
     */
    private HashMap<String, String> cachedPaths;


    /**
     * 1X1 单色Bitmap
     */
    private WeakReference<Bitmap> mSharedImage;
    /**
     * Holds the outputPath of each group composition that has been started; an entry is removed
     * only on error, so a failed composition can be retried while a finished one is not started
     * again for the same path. Created lazily in composeGroupAvatar.
     */
    private ConcurrentHashMap<String, String> pendingAvatarTasks;
    /**
     * Anchored at the start and for plain http only: a run of lowercase letters, digits or dots,
     * then z and digits, one character of any kind (the dot is unescaped), non-space text, any
     * character, then com and a slash; replaceCloudPrefix swaps whatever it matches.
     */
    Pattern aliyunUrlPattern = Pattern.compile("^http://[a-z0-9.]+z[0-9]+.[\\S]+.com/");
    /**
     * Second prefix tried by replaceCloudPrefix when the first misses: plain http, non-space text
     * containing qini followed by one or more u, an optional letter, dn, any character, then com
     * and a slash.
     */
    Pattern qiniuUrlPattern = Pattern.compile("^http://[\\S]+qiniu+[a-zA-Z]?dn.com/");

    /**
     * Returns the single instance, which the JVM creates when SingletonHolder is first
     * initialized, that is, on the first call here.
     */
    public static GlideImageManager getInstance() {
        return GlideImageManager.SingletonHolder.instance;
    }


    /**
     * Shows an account avatar where name is either a full http(s) URL or a storage key; a key is
     * turned into a download URL first, so getRealUrl afterwards only applies the cloud prefix
     * rewrite. The male default is both placeholder and error image, and DATA keeps the fetched
     * source bytes in the disk cache.
     */
    public void displayAccountAvatar(String name, ImageView img) {
        int def_avatar_res = R.drawable.ic_default_male;
        String url = "";
        if (!TextUtils.isEmpty(name) && !name.startsWith("http://") && !name.startsWith("https://")) {
            url = FileUtil.getDownloadUrlByKey(name);
        } else {
            url = name;
        }
        url = getRealUrl(url);

        RequestOptions options = new RequestOptions();
        options.error(def_avatar_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_avatar_res);
        Glide.with(BroadcastHelper.get()).load(url + "").apply(options).into(img);
    }

    /**
     * Uses the current user's own record when name equals the logged-in username and looks anyone
     * else up by name, then delegates; a null lookup result ends in the generic avatar drawable.
     */
    public void displayUserAvatar(String name, ImageView img) {
        User user;
        if (AccountManager2.getInstance().getUsername().equals(name)) {
            user = UserManager.getInstance().getUserMe();
        } else {
            user = UserManager.getInstance().getUserInfoByName(name, false, false);
        }
        displayUserAvatar(user, img);
    }

    /**
     * Resolution order: a weakly cached bitmap for the thumbnail URL wins outright; otherwise the
     * thumbnail key is resolved to a URL and loaded with a default chosen below. A null user gets
     * the generic avatar immediately, without Glide.
     */
    public void displayUserAvatar(User user, ImageView imageHead) {
        if (user != null) {
            String avatarUrl = user.getHeadImgThumb();
            Bitmap bitmap = getOneBitmap(avatarUrl);
            if (bitmap != null) {
                imageHead.setImageBitmap(bitmap);
                return;
            }
            int def_res = R.drawable.ic_user_avatar;
            String url = "";
            if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                url = FileUtil.getDownloadUrlByKey(avatarUrl);
            } else {
                url = avatarUrl;
            }
            url = getRealUrl(url);
            // Gender picks the default first; the assistant and feedback checks below run after it
            // and override it, so an assistant always gets the service drawable whatever its
            // gender.
            if ("Female".equals(user.getGender())) {
                def_res = R.drawable.ic_default_female;
            } else if ("Male".equals(user.getGender())) {
                def_res = R.drawable.ic_default_male;
            }
            if (AkeyChatUtils.isAKeyAssistant(user.getName())) {
                def_res = R.drawable.ic_default_service;
            } else if (user.isFeedBackMaster()) {
                def_res = R.drawable.feedback_icon_draw;
            }
            // Only for the one cloud FS value compared here, a name containing the splicer yields
            // a server id from the text after the first # (u1#s2 gives s2), and AKGlideModule
            // attaches it to the request; otherwise srvId stays null.
            Server server = AccountManager2.getInstance().getServer();
            String srvId = null;
            if (null != server && "seaweedfs".equals(server.getCloudFS())) {
                srvId = StringUtils.isContainsSplicer(user.getName()) ? user.getName().split("#")[1] : null;
            }

            RequestOptions options = new RequestOptions();
            options.error(def_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_res);
            // An empty URL loads the default drawable itself as the model, so Glide is never asked
            // for an empty string.
            Glide.with(BroadcastHelper.get()).load(TextUtils.isEmpty(url) ? Integer.valueOf(def_res) : AKGlideModule.getUrlWithServerIdHeader(url, srvId)).apply(options).into(imageHead);

        } else {
            imageHead.setImageResource(R.drawable.ic_user_avatar);
        }
    }

    /**
     * Works like displayUserAvatar but is driven only by a URL or key, with no gender or role
     * defaults; an empty key, or one that resolves to an empty URL, sets the generic avatar
     * directly without Glide.
     */
    public void displayUserThumbAvatar(String avatarUrl, ImageView img, String oldAvatarUrl) {
        //首先查看缓存信息
        if (!TextUtils.isEmpty(avatarUrl)) {
            Bitmap bitmap = getOneBitmap(avatarUrl);
            if (bitmap != null) {
                img.setImageBitmap(bitmap);
                return;
            }
            int def_res = R.drawable.ic_user_avatar;
            String url = "";
            if (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                url = FileUtil.getDownloadUrlByKey(avatarUrl);
            } else {
                url = avatarUrl;
            }
            url = getRealUrl(url);
            if (TextUtils.isEmpty(url)) {
                img.setImageResource(def_res);
                return;
            }

            RequestOptions options = new RequestOptions();
            options.error(def_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_res);
            Glide.with(BroadcastHelper.get()).load(url).apply(options).into(img);
        } else {
            img.setImageResource(R.drawable.ic_user_avatar);
        }
    }


    /**
     * Stores bmp under key as a weak reference, so the map does not keep the bitmap alive; callers
     * must hold it elsewhere to get later getOneBitmap hits. A second put with the same key
     * replaces the earlier entry.
     */
    public void addIntoMap(String key, Bitmap bmp) {
        WeakReference<Bitmap> reference = new WeakReference<>(bmp);
        oneBitmapCache.put(key, reference);

    }

    /** Lets key share the bitmap already cached for url, if there is one. */
    public void addIntoMap(String key, String url) {
        Bitmap bmp = getOneBitmap(url);
        // A miss, whether never cached or already collected, leaves the map untouched instead of
        // storing an empty reference.
        if (bmp != null) {
            addIntoMap(key, bmp);
        }
    }

    public void destroy() {


    }

    /**
     * Private, so the holder is the only creator; the bitmap map exists from construction on,
     * while cachedPaths and pendingAvatarTasks are created on first use.
     */
    private GlideImageManager() {
        initOneBitmapCache();
    }

    private void initOneBitmapCache() {
        if (oneBitmapCache == null) {
            oneBitmapCache = new HashMap<>();
        }
    }

    private static class SingletonHolder {
        static GlideImageManager instance = new GlideImageManager();
    }

    /**
     * 显示账户头像 有channel
     *
     * @param type       会话类型：group、single、channel、bot
     * @param avatarUrl  头像链接
     * @param imageHead  展示头像的控件
     * @param simpleName 群组或者房间名称
     */
    public void displayAvatar(String type, String avatarUrl, ImageView imageHead, String simpleName) {
        // Any type outside the four listed values, null included, keeps the male drawable as its
        // default.
        int def_res = R.drawable.ic_default_male;

        if ("group".equals(type)) {
            def_res = R.drawable.ic_default_group;
        } else if ("single".equals(type)) {
            def_res = R.drawable.ic_user_avatar;
        } else if ("channel".equals(type)) {
            def_res = R.drawable.ic_default_channel;
        } else if ("bot".equals(type)) {
            def_res = R.drawable.ic_default_bot;
        }


        // With no URL, only groups get more than the default: the group is looked up by simple
        // name and, when known, an avatar is composed from its members.
        if (TextUtils.isEmpty(avatarUrl)) {
            if ("group".equals(type)) {
                //显示群组的逻辑
                String group_name = simpleName.contains("@") ? simpleName.split("@")[0] : simpleName;
                // The simple name is cut before its first @ (team@conf gives team); simpleName
                // must be non-null on this path.
                Group g = GroupManager.getInstance().getGroupBySimpleName(group_name);
                if (g != null) {
                    // The default appears first as an immediate placeholder; composeGroupAvatar
                    // then issues its own load for the composed file path, which replaces it.
                    displayResourceImage(imageHead, def_res);
                    composeGroupAvatar(g, imageHead);
                } else {
                    displayResourceImage(imageHead, R.drawable.ic_default_group);
                }
            } else {
                displayResourceImage(imageHead, def_res);
            }
            return;
        }

        // A non-empty URL goes through displayImage, which resolves it with getRealUrl and uses
        // def_res as placeholder and error image.
        displayImage(avatarUrl, def_res, imageHead);
    }


    /**
     * Passes straight through to displayImage, with placeHolder also used as the error image.
     */
    public void displayBot(String avatarUrl, ImageView imageView, int placeHolder) {
        displayImage(avatarUrl, placeHolder, imageView);
    }

    /**
     * 群组头像显示
     *
     * @param g
     * @param imageHead
     */
    public void displayGroupAvatar(Group g, ImageView imageHead) {
        // A null group is ignored and the view keeps what it shows; otherwise the weak cache is
        // tried before the generic group path, which may compose an avatar from members.
        if (g != null) {
            String avatarUrl = g.getAvatarUrl();
            Bitmap bitmap = getOneBitmap(avatarUrl);
            if (bitmap != null) {
                imageHead.setImageBitmap(bitmap);
                return;
            }
            displayAvatar("group", avatarUrl, imageHead, g.getSimpleName());
        }

    }


    /**
     * Unlike the Group overload this never composes: a null URL loads the default group drawable
     * directly, and an empty or failing URL ends in it through Glide's error handling.
     */
    public void displayGroupAvatar(String avatarUrl, ImageView imageHead) {

        Bitmap bitmap = getOneBitmap(avatarUrl);
        if (bitmap != null) {
            imageHead.setImageBitmap(bitmap);
            return;
        }
        displayImage(avatarUrl, R.drawable.ic_default_group, imageHead);
    }

    public void displayChannel(String avatarUrl, ImageView imageHead) {
        // Channel variant of displayImage, with the channel drawable as placeholder and error
        // image.
        displayImage(avatarUrl, R.drawable.ic_default_channel, imageHead);
    }

    /**
     * Loads the resource through Glide rather than setImageResource, so an earlier Glide request
     * on the same view is replaced instead of finishing later and overwriting it; disk caching is
     * off because the resource is already local.
     */
    public void displayResourceImage(ImageView img, int resourceId) {
        Context context = img.getContext();
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
        options.placeholder(resourceId);
        Glide.with(context).load(Integer.valueOf(resourceId)).apply(options).into(img);
    }

    /**
     * Path of a composed group avatar: global cache dir + ak-avatarUrl/ + MD5 name + old version,
     * so a different version value gives a different file and forces a new composition. Returns
     * null only for a null group.
     */
    private String getGroupAvatarPath(Group g) {
        if (g == null)
            return null;
        return FileUtil.getGlobalCachePath() + "ak-avatarUrl/" + g.getMD5Name() + g.getOldVersion();

    }

    /**
     * Prefers the group's own avatar URL, resolved through getRealUrl; without one, returns the
     * composed-file path whether or not that file has been written yet.
     */
    public String getGroupAvatarUri(Group g) {
        if (g == null) {
            return null;
        }
        String avatarUrl = g.getAvatarUrl();
        if (TextUtils.isEmpty(avatarUrl)) {
            return getGroupAvatarPath(g);
        }
        return getRealUrl(avatarUrl);
    }

    /**
     * Shows the best local image at once and starts at most one background composition per output
     * path. buildMemberBitmaps emits member bitmaps on an io thread, composeAvatarBitmap draws and
     * saves them on that same thread, and the observer runs on the main thread.
     */
    private void composeGroupAvatar(final Group g, ImageView imageView) {
        if (g == null) {
            Log.w("GlideImageManager", "g is null do not calculate md5");
            return;
        }
        if (pendingAvatarTasks == null) {
            pendingAvatarTasks = new ConcurrentHashMap<>();
        }
        final String outputPath = getGroupAvatarPath(g);
        String localUrl = g.getLocalAvatarPath();
        // A stored local path that differs from the current output path, such as the file for an
        // older version, is shown until the new file exists; otherwise the group is pointed at
        // outputPath before the file is written, and loading that path may fall back to the
        // default group drawable.
        if (!outputPath.equals(localUrl) && !TextUtils.isEmpty(localUrl)) {
            displayImage(localUrl, R.drawable.ic_default_group, imageView);
        } else {
            g.setLocalAvatarPath(outputPath);
            displayImage(outputPath, R.drawable.ic_default_group, imageView);
        }

        // Deduplicates by output path: once the first call has recorded the path, later calls only
        // display and return, until an error removes the entry.
        if (pendingAvatarTasks.containsKey(outputPath)) {
            return;
        }
        pendingAvatarTasks.put(outputPath, outputPath);

        // The ImageView is passed along only for its Context, which the blocking Glide loads need.
        Observable.create((ObservableEmitter<ArrayList> emitter) -> {
            buildMemberBitmaps(outputPath, g, imageView, emitter);
        }).subscribeOn(Schedulers.io()).map((list)-> composeAvatarBitmap(g,outputPath,list)).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<String>() {
            @Override
            public void onComplete() {
                Log.w("GlideImageManager","calculate job complete");
            }

            @Override
            public void onError(Throwable e) {
                // Removing the path lets the next display call retry, for example after
                // composeAvatarBitmap rejected a partial member list.
                Log.w("GlideImageManager", "compose group avatarUrl failed");
                if (pendingAvatarTasks != null) {
                    pendingAvatarTasks.remove(outputPath);
                }
            }

            @Override
            public void onNext(String s) {
                // Stores the written path on the group and posts ComposedGroupAvatarEvent so
                // listeners can redisplay; the view itself is not touched here.
                Log.i("GlideImageManager", "we need check local url:" + s);
                g.setLocalAvatarPath(s);
                EventBusUtils.sendEvent(new ComposedGroupAvatarEvent(g));
            }
        });


    }
    /**
     * Runs on the subscribing io thread and blocks on each Glide load in turn, collecting
     * circle-cropped 100x100 member bitmaps.
     */
    private void buildMemberBitmaps(String outputPath, Group g, ImageView imageView, ObservableEmitter<ArrayList> emitter) throws Exception {
        // When the composed file already exists the stream completes here; the create emitter
        // ignores signals after completion, so the onNext below is dropped and composeAvatarBitmap
        // does not run.
        if (FileUtil.checkPathValid(outputPath)){
            emitter.onComplete();
        }

        ConcurrentHashMap<String,GroupUser> members = g.getMemberMap();
        // A null member map counts as zero members, which skips all loads and emits an empty list.
        int memberCount = members != null ? members.size() : 0;
        ArrayList bitmaps = new ArrayList();
        if (memberCount > 0) {
            Iterator<Map.Entry<String, GroupUser>> iter = members.entrySet().iterator();
            RequestOptions options = new RequestOptions();
            options.override(100, 100).circleCrop();
            while (iter.hasNext()) {
                Map.Entry<String, GroupUser> next = iter.next();
                GroupUser member = next.getValue();
                String url = getRealUrl(member.getAvatarUrl());
                Bitmap mBitmap = null;
                try {
                    // Members without an avatar URL get a gender default drawable, so they can
                    // still contribute a tile.
                    if (!TextUtils.isEmpty(url)) {
                        mBitmap = Glide.with(imageView.getContext()).asBitmap().load(url).apply(options).submit().get();
                    } else {
                        String gender = member.getGender();

                        int res = R.drawable.ic_user_avatar;
                        if ("Female".equals(gender)) {
                            res = R.drawable.ic_default_female;
                        } else if ("Male".equals(gender)) {
                            res = R.drawable.ic_default_male;
                        }
                        mBitmap = Glide.with(imageView.getContext()).asBitmap().load(Integer.valueOf(res)).apply(options).submit().get();
                    }
                    if (mBitmap != null) {
                        bitmaps.add(mBitmap);
                    } else {
                        Log.w("GlideImageManager", "sorry bitmap is null:" + member.getName() + "," + member.getAvatarUrl());
                    }
                    // The check runs after each added bitmap, so the loop stops once five are
                    // collected (5 > 4); a group of eight members contributes the first five in
                    // map iteration order.
                    if (bitmaps.size() > 4)
                        break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Emits whatever was collected, possibly an empty list, then completes.
        emitter.onNext(bitmaps);
        emitter.onComplete();
    }

    /**
     * Draws up to five bitmaps onto a transparent 100x100 ARGB canvas, saves it to outputPath and
     * returns that path; a null or empty list writes nothing here but the path is still returned.
     */
    private static String composeAvatarBitmap(Group g, String outputPath,ArrayList list) throws Exception {
        if (list != null && list.size() > 0) {
            int size = list.size();
            int total = g.getMemberMap().size();


            // Refuses partial results for small groups: with 3 members but only 2 bitmaps (3 < 5
            // and 3 > 2) it throws, sending the stream to onError. Groups of five or more members
            // accept any non-zero count, since at most five are ever collected.
            if (total < 5 && total > size) {
                throw new RuntimeException("avatarUrl count is wrong do not generate group avatarUrl");
            }

            Bitmap res = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(res);
            Paint bitmapPaint = new Paint();

            // Clearing with TRANSPARENT makes every pixel fully transparent, so the corners that
            // no tile covers stay see-through in the saved image.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setColor(Color.WHITE);
            bitmapPaint.setStyle(Paint.Style.FILL);

            // One bitmap fills the whole 100x100 canvas.
            if (size == 1) {
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(0), 100, 100),
                        0, 0, bitmapPaint);

            } else if (size == 2) {
                // Two 47px tiles offset diagonally, spanning 9..56 and 45..92 on both axes, so
                // they overlap by 11px each way.
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(0), 47, 47), 9, 9, bitmapPaint);
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(1), 47, 47), 45, 45, bitmapPaint);

            } else if (size == 3) {
                // Three 43px tiles: one on top spanning x 29..72, two below starting at y 43, the
                // left spanning x 4..47 and the right x 53..96.
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(0), 43, 43), 29, 0, bitmapPaint);

                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(1), 43, 43), 4, 43, bitmapPaint);

                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(2), 43, 43), 53, 43, bitmapPaint);

            } else if (size == 4) {
                // Four 38px tiles in a 2x2 grid at 10 and 52 on each axis, spanning 10..48 and
                // 52..90 with a 4px gap between them.
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(0), 38, 38), 10, 10, bitmapPaint);
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(1), 38, 38), 52, 10, bitmapPaint);
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(2), 38, 38), 10, 52, bitmapPaint);
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(3), 38, 38), 52, 52, bitmapPaint);

            } else {
                // Five or more: only the first five are drawn as 34px tiles, one on top at (33,0),
                // two in the middle row at y 22 (x 2 and 64) and two on the bottom row at y 59 (x
                // 13 and 53).
                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(0), 34, 34), 33, 0, bitmapPaint);

                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(1), 34, 34), 2, 22, bitmapPaint);

                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(2), 34, 34), 64, 22, bitmapPaint);

                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(3), 34, 34), 13, 59, bitmapPaint);

                canvas.drawBitmap(ImageUtil.zoomBitmap((Bitmap) list.get(4), 34, 34), 53, 59, bitmapPaint);
            }
            ImageUtil.saveImage(res,outputPath,false);
            Log.w("GlideImageManager", "list size is less than 2");
        } else {
            Log.w("GlideImageManager", "list size is less than 1");
        }
        // Returned even for an empty list, in which case onNext still records outputPath on the
        // group although nothing was written here.
        return outputPath;
    }


    /**
     * A null view is logged and ignored, and a null URL goes straight to the default drawable; any
     * other URL is resolved by getRealUrl and loaded with def_res as placeholder and error image,
     * using DATA disk caching.
     */
    public void displayImage(String url, int def_res, ImageView imageView) {
        if (imageView == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = imageView.getContext();
        if (url == null) {
            loadImageFromResource(imageView, def_res);
        } else {
            RequestOptions options = new RequestOptions();
            options.error(def_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_res);
            url = getRealUrl(url);

            // Skips the load when the view's context is an ActivityHost whose activity reports
            // destroyed, so no request starts for a finished screen; an ActivityHost without an
            // activity still loads.
            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }
            Glide.with(context).load(url).apply(options).into(imageView);
        }

    }

    /**
     * Same as the three-argument displayImage, plus centerCrop when sType is CENTER_CROP; every
     * other scale type, including null, adds no transform.
     */
    public void displayImage(String url, int def_res, ImageView imageView, ImageView.ScaleType sType) {
        if (imageView == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = imageView.getContext();
        if (url == null) {
            loadImageFromResource(imageView, def_res);
        } else {
            RequestOptions options = new RequestOptions();
            options.error(def_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_res);
            if (sType == ImageView.ScaleType.CENTER_CROP) {
                options.centerCrop();
            }
            url = getRealUrl(url);

            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }
            Glide.with(context).load(url).apply(options).into(imageView);
        }

    }


    /**
     * Plays a GIF from path, a local file or a URL, without disk caching; when the GIF load fails,
     * the error drawable is a static bitmap read from path.
     */
    public void displayChatMessageGif(final ChatMessage chatMessage,ImageView imageView,String path,boolean isRef){
        Log.i("GlideImageManager","load origin image from "+path+",is ref:"+isRef);
        // When the view is already playing a GIF and its tag is a different object, as when a list
        // row is rebound to another message, that animation is stopped before the new load.
        if (imageView.getDrawable() instanceof GifDrawable){
            if (imageView.getTag()!=chatMessage){
                ((GifDrawable)imageView.getDrawable()).stop();

            }
        }
        final RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        // The error bitmap is read from path synchronously on the calling thread before Glide
        // starts, whether or not the GIF load later fails.
        options.error(ImageUtil.bitmapToDrawable(FileUtil.readBitmapFromLocalFile(path))).fitCenter();
        Glide.with(BroadcastHelper.get()).asGif().load(path).apply(options).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                // Failure removes the cached path for this message id and ref flag so the next
                // bind does not reuse a path that just failed; returning false lets Glide show the
                // error drawable.
                Log.w("GlideImageManager","load gif failed we need remove cache:"+chatMessage.getUniqueId()+",isref:"+isRef);
                removeCachedPath(chatMessage.getUniqueId(),isRef);
                return false;
            }

            @Override
            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        }).into(imageView);
    }

    /**
     * Shows a chat image, or hands GIF messages to displayChatMessageGif. Disk caching is off and
     * fitCenter applies, and wh, when given, fixes the decode size at wh[0] x wh[1]. chatMessage
     * must be non-null whenever url is.
     */
    public void displayChatMessageImage(final String url, int def_res, final ImageView imageView, final ChatMessage chatMessage, int[] wh,final boolean isRef) {
        if (imageView == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = imageView.getContext();
        if (url == null) {
            loadImageFromResource(imageView, def_res);
        } else {
            RequestOptions options = new RequestOptions().error(def_res).diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter();
            if (wh != null) {
                options.override(wh[0], wh[1]);
            }

            //构建真实的URL
            final String targetUrl = getRealUrl(url);
            Log.i("GlideImageManager", "current real url is " + targetUrl + ",\n old url is " + url);

            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }
            // isRef picks which GIF flag counts: the message's own flag when false, the referenced
            // message's flag when true.
            if ((!isRef&&chatMessage.isGif())||(isRef&&chatMessage.isRefGif())){
                getInstance().displayChatMessageGif(chatMessage,imageView,targetUrl,isRef);
            }else {
                // 本地路径且文件不存在时为 true
                boolean localloadBefore = false;
                // Only a local path can be marked missing; remote URLs always leave the flag
                // false.
                if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
                    localloadBefore = !FileUtil.isFileExist(targetUrl);
                }

                final boolean finalLocalloadBefore = localloadBefore;
                Glide.with(context)
                        .load(targetUrl)
                        .apply(options)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                Log.w("GlideImageManager", "load failed we need remove cache:" + chatMessage.getmSeqNO());
                                // If the local file was already absent, nothing is deleted and the
                                // message waits for its download; otherwise targetUrl is passed to
                                // FileUtil.deleteFile so a file that fails to decode is not shown
                                // again. In both cases the cached path is removed so the next bind
                                // looks it up afresh.
                                if (!finalLocalloadBefore) {
                                    FileUtil.deleteFile(targetUrl);
                                } else {
                                    Log.i("GlideImageManager", "load local img before,its not exist drop show,wait download");
                                }
                                removeCachedPath(chatMessage.getUniqueId(),isRef);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        }).into(imageView);
            }

        }

    }

    /**
     * em must be non-null. An emoticon with an id loads from the local emoticon directory, using a
     * shortened form of its URL as the file name; animated ones are decoded as GIFs, others with
     * Glide's default decoding.
     */
    public void displayEmoticon(Emoticon em, ImageView img, boolean animated, int placeHolder) {
        RequestOptions option = new RequestOptions();
        option.error(placeHolder).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(placeHolder);
        if (TextUtils.isEmpty(em.getId())) {
            //grid by resource id
            Glide.with(img.getContext()).load(em.getTime()).apply(option).into(img);
        } else {
            String path = FileUtil.getEmoticonPath() + ImageUtil.decreaseFileNameLength(em.getUrl());
            File f = new File(path);
            if (animated) {
                Glide.with(img.getContext()).asGif().load(f).apply(option).into(img);
            } else {
                Glide.with(img.getContext()).load(f).apply(option).into(img);
            }
        }
    }

    /**
     * Sets the shared 1x1 loading bitmap first; image attachments then load through AkeyChatUtils
     * with that same placeholder, and other attachments show their file-type icon. With a null
     * attachment only the placeholder remains.
     */
    public void  refreshFileIcon(ChatMessage message,ImageView imageView,boolean isRef){
        Attachment attachment = message.getAttachment();
        if (isRef){
            // For a reference, the referenced attachment replaces the message's own before the
            // image-type test.
            attachment = AkeyChatUtils.loadRefAttachment(attachment);
        }
        boolean isPic = attachment!=null&&ImageUtil.isImageFile(attachment);
        imageView.setImageBitmap(getPlaceHolderImg(imageView.getContext()));

        if (isPic){
            AkeyChatUtils.loadChatMessageBitmap(message,imageView,getPlaceHolderImg(imageView.getContext()),isRef,true,null);

        }else if (attachment != null) {
            getInstance().displayResourceImage(imageView, FileUtil.getImageResId(attachment.getFileType()));
        }
    }

    /**
     * Loads into a view's background instead of an ImageView. sType must be non-null, because a
     * switch on a null enum throws NullPointerException; only CENTER_CROP changes the options.
     */
    public void displayForViewBackground(String url, int def_res, final View view, ImageView.ScaleType sType) {
        if (view == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = view.getContext();
        if (url == null) {
            view.setBackgroundResource(def_res);
        } else {
            RequestOptions options = new RequestOptions();
            options.error(def_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_res);
            switch (sType) {
                case CENTER_CROP:
                    options.centerCrop();
                    break;
                default:
                    break;
            }

            //构建真实的URL
            String targetUrl = getRealUrl(url);
            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }

            // The SimpleTarget sets only a ready resource, so the placeholder and error drawables
            // in options never reach the background; a null URL is the only path that sets def_res
            // here.
            Glide.with(context).load(targetUrl).apply(options).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    view.setBackground(resource);
                }
            });

        }
    }



    /**
     * Cold Observable: the resource is decoded only on subscription, on whichever thread
     * subscribes, since no scheduler is applied here.
     */
    public Observable<Bitmap> getLocalDrawable2BitmapRX(final Context context, int resId) {
        return Observable.create((ObservableEmitter<Bitmap> emitter) -> {
            loadResourceBitmap(context, resId, emitter);
        });
    }



    /**
     * Returns a shared 1x1 bitmap filled with the image_loading color, rebuilt when the weak
     * reference was never set or its bitmap has been collected; callers between collections get
     * the same instance.
     */
    public Bitmap getPlaceHolderImg(Context context) {

        if (mSharedImage == null || mSharedImage.get() == null) {
            Bitmap  tmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmp);
            Resources res = context.getResources();
            int color = res.getColor(R.color.image_loading);
            canvas.drawColor(color);
            mSharedImage = new WeakReference<>(tmp);
        }
        return mSharedImage.get();
    }

    /**
     * get place holder 1X1 image
     *
     * @param context
     * @return
     */
    public Bitmap getPlaceHolder(Context context) {
        // Unlike getPlaceHolderImg, this builds a new 1x1 bitmap on every call, fills it with the
        // red_f4 color and keeps no reference to it.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Resources res = context.getResources();
        int color = res.getColor(R.color.red_f4);
        canvas.drawColor(color);
        return bitmap;
    }


    /**
     * decodeResource returns null for a resource it cannot decode as a bitmap, and RxJava 2 turns
     * a null onNext into a NullPointerException error for the subscriber.
     */
    private static void loadResourceBitmap(Context context, int resId, ObservableEmitter<Bitmap> emitter) throws Exception {
        Bitmap targetBm = BitmapFactory.decodeResource(context.getResources(), resId);
        emitter.onNext(targetBm);
        emitter.onComplete();
    }


    /**
     * Returns null when the map is missing, when url has no entry (a null url is a valid HashMap
     * key), or when the weak reference has been cleared; callers treat null as a signal to load
     * through Glide.
     */
    public Bitmap getOneBitmap(String url) {
        if (oneBitmapCache == null) {
            Log.w("GlideImageManager", "avatarUrl bmp is null");
            return null;
        }
        WeakReference<Bitmap> reference = oneBitmapCache.get(url);
        if (reference == null) {
            return null;
        }
        return reference.get();

    }





    /**
     * A null role hides the view; a non-null role loads the head-shot image but never sets the
     * view visible again, so callers that reuse views must restore visibility themselves.
     */
    public void displayUserIdentification(Role r, ImageView view) {
        if (r != null) {
            String url = r.getHead_shot_url();
            //首先查看缓存信息
            Bitmap bitmap = getOneBitmap(url);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
                return;
            }
            String icUrl = "";
            // Keys become download URLs here, so getRealUrl below sees an http(s) URL and only
            // applies the cloud prefix rewrite.
            if (!TextUtils.isEmpty(url) && !url.startsWith("http://") && !url.startsWith("https://")) {
                icUrl = FileUtil.getDownloadUrlByKey(url);
            } else {
                icUrl = url;
            }
            icUrl = getRealUrl(icUrl);

            int def_res = DrawableRes2.msg_user_identification;//默认展示图像
            RequestOptions options = new RequestOptions();
            options.error(def_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_res);
            Glide.with(BroadcastHelper.get()).load(icUrl).apply(options).into(view);

        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Empty or null input, absolute paths and strings starting with cryptomator are returned
     * unchanged. Any other non-http(s) string is treated as a storage key and turned into a
     * download URL, and every remaining result then passes through replaceCloudPrefix; abc.jpg,
     * for example, becomes FileUtil's download URL for that key, whose prefix may then be swapped.
     */
    public String getRealUrl(String targetUrl) {
        if (TextUtils.isEmpty(targetUrl)) {
            return targetUrl;
        }
        if (targetUrl.startsWith("/")) {
            return targetUrl;
        }
        if (targetUrl.startsWith("cryptomator")) {
            return targetUrl;
        }
        if (!targetUrl.startsWith("http://") && !targetUrl.startsWith("https://")) {
            targetUrl = FileUtil.getDownloadUrlByKey(targetUrl);
        }
        targetUrl = replaceCloudPrefix(targetUrl);

        return targetUrl;
    }

    /**
     * Rewrites the start of a URL matching either prefix pattern to the download prefix that the
     * server configures for its cloud FS setting. Nothing changes when no server is set, neither
     * pattern matches, or the setting yields no non-empty prefix.
     */
    private String replaceCloudPrefix(String targetUrl) {
        Server server = AccountManager2.getInstance().getServer();
        if (server != null) {
            Matcher matcher;
            boolean found = false;
            matcher = aliyunUrlPattern.matcher(targetUrl);
            found = matcher.find();
            if (!found) {
                matcher = qiniuUrlPattern.matcher(targetUrl);
                found = matcher.find();
            }
            if (found) {
                String replacePrefix;
                if ("aliyun".equals(server.getCloudFS())) {
                    replacePrefix = server.getAliyunfsDownloadUrlPrefix();
                } else if ("aws".equals(server.getCloudFS())) {
                    replacePrefix = server.getAwsDownloadUrlPrefix();
                } else if ("qiniu".equals(server.getCloudFS())) {
                    replacePrefix = server.getQiniuDownloadUrlPrefix();
                } else {
                    replacePrefix = "";
                }

                // Both patterns are anchored with ^, so replaceAll replaces at most the leading
                // match; the replacement is read with regex replacement syntax, so a dollar sign
                // or backslash in the configured prefix is treated specially.
                if (!TextUtils.isEmpty(replacePrefix)) {
                    targetUrl = matcher.replaceAll(replacePrefix);
                }
            }
        }
        return targetUrl;
    }


    /**
     * For an existing local file the cache signature is lastModified + length, so rewriting the
     * file at the same path changes the cache key and forces a fresh decode. Remote URLs and
     * missing files get no signature, and any exception while inspecting the file is ignored.
     */
    public void displayImageWithSign(String imageUrl, int def_target_res, final ImageView img) {

        if (img == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = img.getContext();
        if (imageUrl == null) {
            loadImageFromResource(img, def_target_res);
        } else {
            ObjectKey objectKey = null;
            try {
                File f = new File(imageUrl);
                if (f.exists()) {
                    // A file modified at 1000 with length 50, for example, gets key 1050.
                    long lastModified = f.lastModified() + f.length();
                    objectKey = new ObjectKey(lastModified);
                }
            } catch (Exception ex) {

            }


            RequestOptions options = new RequestOptions();
            options.error(def_target_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_target_res);
            //for sign
            if (objectKey != null) {
                options.signature(objectKey);
            }

            String realUrl = getRealUrl(imageUrl);
            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }

            Glide.with(context)
                    .load(realUrl)
                    .apply(options)
                    .into(img);
        }
    }


    /**
     * The signature is the current time, so each call gets its own cache key and never reuses an
     * earlier cached result for the same URL; no disk strategy is set, so Glide's default applies.
     */
    public void displayLogoImage(String url, int def_target_res, final ImageView img) {
        if (img == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        Context context = img.getContext();
        if (url == null) {
            loadImageFromResource(img, def_target_res);
        } else {
            RequestOptions options = new RequestOptions();
            options.error(def_target_res).signature(new ObjectKey(System.currentTimeMillis())).placeholder(def_target_res);
            String realUrl = getRealUrl(url);

            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }
            Glide.with(context)
                    .load(realUrl)
                    .apply(options)
                    .into(img);
        }
    }


    /**
     * Loads through the object returned by BroadcastHelper.get() rather than the view's context,
     * with no disk cache; the int resource id is boxed into the model.
     */
    public void loadImageFromResource(ImageView targetImg, int resId) {
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE);
        options.placeholder(resId);
        Glide.with(BroadcastHelper.get()).load(resId).apply(options).into(targetImg);
    }

    /**
     * Loads into a SimpleTarget and applies the result only if the view's tag still equals
     * urlFinal, so a view rebound to another URL keeps its newer image; placeholder and error
     * drawables are not applied through this target.
     */
    public void displayImageForComplaint(final String urlFinal, final ImageView img) {
        if (img == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        int def_target_res = DrawableRes2.emoticon_place;
        Context context = img.getContext();
        if (urlFinal == null) {
            loadImageFromResource(img, def_target_res);
        } else {
            RequestOptions options = new RequestOptions();
            options.error(def_target_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_target_res);
            String realUrl = getRealUrl(urlFinal);

            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }
            Glide.with(context).load(realUrl).apply(options).into(new SimpleTarget<Drawable>() {
                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // Compares thread ids to find out whether the failure callback runs on the
                    // main thread; only then is the local decode moved to an io thread.
                    boolean inUI = Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
                    Log.i("GlideImageManager", "onLoadFailed is main " + inUI);

                    // Fallback reads urlFinal as a local file. A null bitmap from this map makes
                    // RxJava 2 signal a NullPointerException, which reaches onError and deletes
                    // the file at urlFinal.
                    Observable<Bitmap> observable = Observable.just(urlFinal).map(new Function<String, Bitmap>() {
                        @Override
                        public Bitmap apply(String s) throws Exception {
                            return FileUtil.readBitmapFromLocalFile(s);
                        }
                    });
                    if (inUI) {
                        observable = observable.subscribeOn(Schedulers.io());
                    }
                    observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiObserver<Bitmap>() {
                        @Override
                        public void onError(Throwable e) {
                            FileUtil.deleteFile(urlFinal);
                        }

                        @Override
                        public void onNext(Bitmap bitmap) {
                            // Unlike onResourceReady, the fallback bitmap is set without checking
                            // the view's tag.
                            img.setImageBitmap(bitmap);
                        }
                    });
                }

                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    if (urlFinal.equals((String) img.getTag())) {
                        img.setImageDrawable(drawable);
                    }
                }
            });
        }

    }

    /**
     * Uses the same tag-guarded loading as displayImageForComplaint but has no local-file
     * fallback; on failure the view keeps whatever it showed before.
     */
    public void displayImage(final String urlFinal, final ImageView img) {
        if (img == null) {
            Log.w("GlideImageManager", "img is null return");
            return;
        }
        int def_target_res = DrawableRes2.emoticon_place;
        Context context = img.getContext();
        if (urlFinal == null) {
            loadImageFromResource(img, def_target_res);
        } else {
            RequestOptions options = new RequestOptions();
            options.error(def_target_res).diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(def_target_res);
            String realUrl = getRealUrl(urlFinal);

            if (context instanceof ActivityHost) {
                IBaseActivity iBaseActivity = ((ActivityHost) context).getIBaseActivity();
                if (iBaseActivity != null) {
                    if (iBaseActivity.isDestroyed()) {
                        Log.w("GlideImageManager", "destroyed do not continue");
                        return;
                    }
                }
            }
            Glide.with(context).load(realUrl).apply(options).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                    if (urlFinal.equals((String) img.getTag())) {
                        img.setImageDrawable(drawable);
                    }
                }
            });
        }

    }


    /**
     * Cold Observable producing an 80x80 circle-cropped avatar; its blocking work runs on the
     * subscribing thread, so callers need to subscribe on a background scheduler.
     */
    public Observable<Bitmap> getAvatarBitmap(Context context, String url, int placeHolder) {
        return Observable.create((ObservableEmitter<Bitmap> emitter) -> {
            loadAvatarBitmap(placeHolder, context, url, emitter);
        });

    }

    /**
     * The error option only shapes Glide's own error drawable; a failed get() throws instead, and
     * the catch decodes placeHolder as a plain, uncropped bitmap so subscribers still get one
     * emission.
     */
    private void loadAvatarBitmap(int placeHolder, Context context, String url, ObservableEmitter<Bitmap> emitter) throws Exception {
        RequestOptions options = new RequestOptions();
        options.override(80, 80).circleCrop();
        options.error(placeHolder);
        Bitmap res = null;
        try {
            res = Glide.with(context).asBitmap().load(getRealUrl(url)).apply(options).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
            res = BitmapFactory.decodeResource(context.getResources(), placeHolder);
        }
        emitter.onNext(res);
        emitter.onComplete();
    }

    /**
     * Blocking load with full disk caching; url is used as given, without getRealUrl. Interruption
     * or a failed load returns null, while other runtime exceptions from Glide propagate.
     */
    public Bitmap getBitmapFromUrl(String url) {
        try {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            return Glide.with(BroadcastHelper.get()).asBitmap().load(url).apply(options).submit().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Downloads the referenced message's attachment and returns its local path, or an empty string
     * when FileUtil yields none; an RxJava map function may not return null, so callers must test
     * for the empty string.
     */
    private static String downloadRefMessageAttach(ChatMessage refMsg) throws Exception {
        String targetPath = FileUtil.downloadReferenceMsgAttach(refMsg, false);
        if (TextUtils.isEmpty(targetPath)) {
            return "";
        }
        Log.i("GlideImageManager", "we download ref path:" + targetPath);

        return targetPath;
    }


    /**
     * Fetches the attachment bytes, logs a timing metric, saves them under the chat's image
     * directory and emits the local path; it throws when the directory is unknown or the download
     * returns no bytes. The attachment size must parse as a long, or a NumberFormatException ends
     * the stream.
     */
    private void downloadChatMessageThumb(ChatMessage message, ObservableEmitter<String> emitter) throws Exception {
        Attachment att = message.getAttachment();
        long size = Long.parseLong(att.getSize());
        String saveDir = FileUtil.getImagePathByWith(message.getWith(), message.getAttachment().isReadOnly());
        if (saveDir == null)
            throw new IllegalStateException("file save path is null");
        final String targetPath = saveDir + ImageUtil.decreaseFileNameLength(att.getKey());
        File file = new File(saveDir);
        FileUtil.createDir(file);
        boolean skCloudFSEnable = false;
        String from = AccountManager2.getInstance().getAccessToken();
        // The boolean argument is true when getAntiShot() is 0; the returned pair carries the URL
        // and a flag that is forwarded to the HTTP call.
        Pair<String, Boolean> downUrlInfo = FileUtil.getDownloadUrlByAtt(att, att.getAntiShot() == 0);
        String targetUrl = downUrlInfo.first;
        skCloudFSEnable = downUrlInfo.second;
        long tl = System.currentTimeMillis();
        byte[] thumBm = HttpURLTools.getBytesFromHttpsUrl(targetUrl, 10 * 60 * 1000, from, AccountManager2.getInstance().getServerIdFromChatMessage(message), skCloudFSEnable);
        // resultFlag is 1 for a null response and 0 otherwise; the metric is sent before the empty
        // check below, so failed downloads are recorded too, and its key field holds the key when
        // getAntiShot() is 0 and the original key otherwise.
        final String resultFlag = thumBm == null ? "1" : "0";
        AKCCheckPoint.aliyunLogCloud(new HashMap<String, String>() {{
            put("s", size + "");
            put("k", att.getAntiShot() == 0 ? att.getKey() : att.getOriginKey());
            put("m", "GET");
            put("e", "1");
            put("tt", System.currentTimeMillis() - tl + "");
            put("res", resultFlag);

        }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_CLOUD_E.getValue());
        if (thumBm == null || thumBm.length == 0) {
            throw new IllegalStateException("null thumb");
        }


        Log.i("GlideImageManager", "get thumbBm");

        // Encrypted messages are first written to targetPath + .dltmp. When the AKey type is null
        // or contains null, that temporary path is emitted as it is; otherwise the file is
        // decrypted with the sender's user record into a separate file, the temporary file is
        // deleted and the decrypted path is emitted.
        if ("encryption".equals(message.getSecurity())) {
            String tmpPath = targetPath + ".dltmp";
            ImageUtil.saveFile(thumBm, tmpPath);
            if (message.getAKeyType() == null || (message.getAKeyType() != null && message.getAKeyType().contains("null"))) {
                emitter.onNext(tmpPath);
                emitter.onComplete();
            } else {
                Log.i("GlideImageManager", "decrypt file " + tmpPath + " start on " + DateUtils.getCurDateStr());
                String decryptPath = saveDir + ImageUtil.getLocalSrcImageNameByKey(att.getKey());
                String username = UserManager.getInstance().getUserNameByJid(message.getFrom());
                // The sender is the current user or another user looked up by name, the same split
                // as in displayUserAvatar(String).
                User u = AccountManager2.getInstance().getUsername().equals(username) ?
                        UserManager.getInstance().getUserMe() :
                        UserManager.getInstance().getUserInfoByName(username, false, true);
                AKeyManager.getInstance().decryptNewAndOldEncryptedFile(u, size, tmpPath, decryptPath, message);
                if (!TextUtils.isEmpty(tmpPath)) {
                    File tmp = new File(tmpPath);
                    if (tmp.exists()) tmp.delete();
                }
                Log.i("GlideImageManager", "decrypt file " + tmpPath + " end on " + DateUtils.getCurDateStr() + ",decrypt:" + decryptPath);
                emitter.onNext(decryptPath);
                emitter.onComplete();
            }

        } else {
            // Plain messages are saved directly at targetPath.
            ImageUtil.saveFile(thumBm, targetPath);
            emitter.onNext(targetPath);
            emitter.onComplete();
        }
    }

    /**
     * Returns a cold Observable of a local file path: empty for a null message, the downloaded
     * reference attachment when isRef is set, otherwise the thumb download. No scheduler is
     * applied, so subscribers choose the thread for the blocking network work.
     */
    public Observable<String> downloadGifBitmapWithRX(final ChatMessage msg, boolean isRef) {
        if (msg == null) {
            Log.w("GlideImageManager", "message is null");
            return Observable.empty();
        }
        if (isRef){
            Log.i("GlideImageManager","load ref attachment");
            return Observable.just(msg).map(new Function<ChatMessage, String>() {
                @Override
                public String apply(ChatMessage message) throws Exception {
                    return GlideImageManager.downloadRefMessageAttach(message);
                }
            });
        }else {
            return Observable.create((ObservableEmitter<String> emitter) -> {
                downloadChatMessageThumb(msg, emitter);
            });
        }

    }




    /**
     * Empties only the attachment path map; weakly cached bitmaps in oneBitmapCache are left as
     * they are.
     */
    public void clearBitmap() {
        if (cachedPaths != null) {
            cachedPaths.clear();
        }
    }

    /**
     * Looks up the string concatenation of isRef and attId, so id 42 with isRef true reads key
     * true42; returns null before the first addCachedPath.
     */
    public String getCachedPath(String attId, boolean isRef) {
        if (cachedPaths == null) {
            return null;
        }
        return cachedPaths.get(isRef+attId);
    }


    /**
     * Creates the map on first use; a repeat call with the same id and flag overwrites the earlier
     * path.
     */
    public void addCachedPath(String attId,  boolean isRef,String path) {
        if (cachedPaths == null) {
            cachedPaths = new HashMap<>();
        }
        String key = isRef+attId;
        cachedPaths.put(key, path);
    }

    /**
     * Does nothing when the map was never created or the key is absent.
     */
    public void removeCachedPath(String attId, boolean isREf) {
        if (cachedPaths == null) {
            return;
        }
        cachedPaths.remove(isREf+attId);
    }


    /**
     * Resizes a view inside a RelativeLayout to the message image size, widening it to at least
     * DEFAULT_SIZE while keeping the aspect ratio; views with other layout params are left alone.
     */
    public void refreshImageViewWH(ImageView waitCheckView, ChatMessage chatMessage, int[] wh) {


        if (!(waitCheckView.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            Log.w("GlideImageManager", "not relative layout do not refresh");
            return;
        }
        if (wh == null) {
            // Without an explicit size, the scaled size is computed from the message itself.
            wh = AkeyChatUtils.calculateScaledSize(chatMessage);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) waitCheckView.getLayoutParams();
        layoutParams.width = wh[0];
        layoutParams.height = wh[1];
        int realWid = AkeyChatUtils.DEFAULT_SIZE;
        // Widening example: if the minimum were 120 and wh were {60, 90}, width becomes 120 and
        // height 120 / 60 * 90 = 180. A zero or negative wh[0] skips the height step and leaves
        // height at wh[1].
        if (layoutParams.width < realWid) {
            layoutParams.width = realWid;
            if (wh[0] > 0)
                layoutParams.height = (int) ((double) realWid / (double) wh[0] * wh[1]);
        }
        waitCheckView.setLayoutParams(layoutParams);
    }
}
