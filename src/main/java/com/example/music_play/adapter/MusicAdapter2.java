/*
 * Binds Music entries to list rows and finds each row's small picture through two caches before
 * downloading it. getView checks an in-memory map of soft references first. Next it checks a file
 * in the app cache's image folder, named by the last path segment of the picture address. Only
 * when both miss does it queue a task and wake a single worker thread. The worker downloads and
 * decodes the picture at 50 by 50, stores it in both caches and posts the task to a Handler. The
 * handler finds the row by its tag and shows the bitmap or the launcher icon. stopThread ends the
 * worker loop.
 */
package com.example.music_play.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import com.example.music_player.main.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.music_play.entity.Music;
import com.example.music_play.util.BitmapUtils;
import com.example.music_play.util.HttpUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicAdapter2 extends BaseAdapter{
    private Context context;
    private LayoutInflater inflater;
    private List<Music> musics;
    private Thread workThread;
    /**
     * getView adds to this list on the UI thread while the worker removes from it. Paths are not
     * de-duplicated, so binding the same uncached row twice queues two downloads.
     */
    private List<ImageLoadTask> tasks=Collections.synchronizedList(new ArrayList<ImageLoadTask>());
    /**
     * Cleared only by stopThread; the worker exits on its next loop check.
     */
    private boolean isLoop=true;
    private static final int HANDLER_LOAD_IMAGE_SUCCESS=1;
    /**
     * Soft references let the runtime reclaim bitmaps under memory pressure. A cleared entry falls
     * through to the file lookup in getView.
     */
    private Map<String , SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String , SoftReference<Bitmap>>());
    private ListView listView;
    /**
     * Built without a Looper argument, so it runs on the thread that constructs the adapter. That
     * thread must have a Looper.
     */
    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_LOAD_IMAGE_SUCCESS:
                    ImageLoadTask task = (ImageLoadTask) msg.obj;
                    Bitmap bitmap = task.bitmap;
                    // Returns null when no visible row still carries this path, for example after
                    // scrolling or rebinding. The result is then not shown, though loadBitmap has
                    // already cached it.
                    ImageView v = listView.findViewWithTag(task.path);
                    if(v!=null){
                        if(bitmap!=null){
                            v.setImageBitmap(bitmap);
                        }else{
                            // A null bitmap means loadBitmap failed and returned null.
                            v.setImageResource(R.drawable.ic_launcher);
                        }
                    }
                    break;
            }
        };
    };
    /**
     * Leaves the list, context and worker unset; only the three-argument constructor starts the
     * worker.
     */
    public MusicAdapter2(){};
    class ViewHondler {
        private ImageView iv_pic;
        //显示Image模块
        private TextView tv_name;
        private TextView tv_singer;
    }

    public MusicAdapter2(List<Music> musics, Context context, ListView listView) {
        this.listView = listView;
        this.musics = musics;
        this.context = context;
        inflater=LayoutInflater.from(context);
        // Worker loop: waits on the thread's own monitor while the queue is empty, woken by
        // getView or stopThread; tasks run oldest first. The queue and the flag are checked again
        // under the monitor, so a signal sent just before the wait is not lost.
        workThread=new Thread(){
             public void run() {
                while(isLoop){
                    if(tasks.isEmpty()){
                        try {
                            synchronized (workThread) {
                                if(isLoop&&tasks.isEmpty()) workThread.wait();
                            }
                        } catch (InterruptedException e) {
                             e.printStackTrace();
                        }
                    }else{
                        ImageLoadTask task = tasks.remove(0);
                        String path = task.path;
                        Bitmap bitmap = loadBitmap(path);
                        task.bitmap = bitmap;
                        Message msg = new Message();
                        msg.what =HANDLER_LOAD_IMAGE_SUCCESS;
                        msg.obj=task;
                        // The task itself is the payload, so the handler receives both the path to
                        // look up and the loaded bitmap.
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        workThread.start();
    }
    /**
     * Runs on the worker thread. Any exception from downloading, decoding or saving is caught and
     * the method returns null, which the handler shows as the placeholder icon.
     */
    public Bitmap loadBitmap(String path){
        Bitmap bitmap = null;
        try {
            bitmap =BitmapUtils.loadBitmap(HttpUtils.getInputStream(path), 50, 50);
            cache.put(path, new SoftReference<Bitmap>(bitmap));
            // Takes the text after the last slash, so ".../img/123.jpg" gives "123.jpg". Addresses
            // with the same final segment share one cache file.
            String filename = path.substring(path.lastIndexOf("/")+1);
            File saveFile = new File(context.getCacheDir(), "image/"+filename);
            BitmapUtils.save(bitmap, saveFile);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }
    /**
     * path is set by getView before queuing; bitmap is filled in by the worker before the task is
     * posted.
     */
    class ImageLoadTask{
        String path;
        Bitmap bitmap;
    }
    @Override
    public int getCount() {
        return musics.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
//         获取复用ListView的第i个条目显示的视图
        if(view==null){
            view = inflater.inflate(R.layout.item_music,null);
            ViewHondler hondler = new ViewHondler();
            hondler.iv_pic = view.findViewById(R.id.iv_pic);
            hondler.tv_name = view.findViewById(R.id.tv_name);
            hondler.tv_singer = view.findViewById(R.id.tv_singer);
            view.setTag(hondler);
        }
        ViewHondler hondler = (ViewHondler) view.getTag();
        Music music = (Music) getItem(i);
        // The tag lets the handler find this row once the download finishes; every bound row takes
        // its own song's path, so a recycled row drops the download of the song it showed before.
        hondler.iv_pic.setTag(music.getPic_small());

        hondler.tv_name.setText(music.getTitle());
        hondler.tv_singer.setText(music.getAuthor());
        // A live memory entry returns early and skips both the file read and the download queue.
        SoftReference<Bitmap> softReference = cache.get(music.getPic_small());
        if(softReference!=null){
            Bitmap bitmap = softReference.get();
            if(bitmap!=null){
                hondler.iv_pic.setImageBitmap(bitmap);
                return view;
            }
        }
        String path = music.getPic_small();
        String filename = path.substring(path.lastIndexOf("/")+1);
        File file = new File(context.getCacheDir(), "image/"+filename);
        // The file read runs on the calling UI thread. A hit is promoted into the memory cache,
        // and a null result queues a download.
        Bitmap bitmap = BitmapUtils.loadBitmap(file, 0);
        if(bitmap!=null){
            cache.put(path,new SoftReference<Bitmap>(bitmap));
            hondler.iv_pic.setImageBitmap(bitmap);
        }else{
            ImageLoadTask task = new ImageLoadTask();
            task.path=music.getPic_small();
            tasks.add(task);
            // Object.notify requires holding the monitor the worker waits on, which is the thread
            // object itself.
            synchronized(workThread){
                workThread.notify();//发信号
            }
        }

        return view;
    }

    @Override
    public Object getItem(int i) {
        return musics.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Sets the flag and then wakes the worker so that a waiting worker re-checks and exits. A
     * download already in progress still completes and posts its result before the loop ends.
     */
    public void  stopThread(){
        isLoop = false;
        synchronized(workThread){
            workThread.notify();//发信号
        }
    }}
