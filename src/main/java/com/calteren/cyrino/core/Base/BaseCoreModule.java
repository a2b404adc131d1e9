package com.calteren.cyrino.core.Base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calteren.cyrino.core.callback.OnModuleListener;

import java.util.Map;

/**
 * 模块基类，所有模块都要继承基类
 */
public abstract class BaseCoreModule {

    /**
     * Holds the listener given to init. It stays null until init runs, and init is where the
     * manager hands every module the same listener.
     */
    protected OnModuleListener mBaseListener;

    /**
     * 模块自己初始化信息，在app的oncreate调用
     * @param context
     * @param modulesConfig
     */
    public void appOnCreate(Context context, String modulesConfig) {
    }

    /**
     * 初始化
     * @param extra
     * @param listener
     */
    public void init(Map<String,String> extra,OnModuleListener listener){
        // A subclass that overrides init without calling super leaves this null, so
        // getModuleListener then returns null.
        mBaseListener = listener;
    }
    public OnModuleListener getModuleListener(){
        return mBaseListener;
    }
    /**
     * 实例化application时调用
     */
    public void  attachBaseContext(Application application, Context base){

    }

    /**
     * 创建APP时的回调，在MainActivity的onCreate中调用
     */
    public void onCreate(Activity act, Bundle savedInstanceState){}

    /**
     * APP开始时的回调，在Activity的onStart中调用
     */
    public void onStart(){

    }

    /**
     * APP回到Resume时的回调，在Activity的onResume中调用
     */
    public void onResume(){

    }

    /**
     * APP Activity onPause时的回调，在Activity的onPause中调用
     */
    public void onPause(){

    }

    /**
     * APP退到后台的回调，在Activity的onStop中调用
     */
    public void onStop(){

    }

    /**
     * 再次回到app的回调，在Activity的onRestart中调用
     */
    public void onRestart(){

    }

    /**
     * 在app即将被销毁的回调事件，在Activity的OnDestroy中调用
     */
    public void onDestroy(){

    }

    /**
     * The manager forwards this to every loaded module in load order, like the other lifecycle
     * hooks.
     */
    public void onNewIntent(Intent intent){}


    /**
     * 配置文件发生改变
     * 例如横竖屏
     * @param config
     */
    public void onConfigurationChanged(Configuration config){

    }

    /**
     * 统一处理Activity回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }
    /**
     * 权限回调
     * @param requestCode
     * @param permissions
     * @param grantResults PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * get module name
     * @return
     */
    public abstract String getModuleName();


    /**
     * get module version
     * @return
     */
    public abstract String getModuleVersion();

    /**
     * 模块内部通信
     * @param from   调用来源
     * @param key
     * @param pairs
     */
    public void innerCommunication(String from, String key, Map<String,Object> pairs){
    }
    /**
     * 通过key调用模块内部方法
     * @param key
     * @param paramMap
     * @return
     */
    public abstract Object callFunction(String key, Map<String, Object> paramMap);
    /**
     * 公共模块触发，未加载的模块的调用走向公共模块
     * @param type
     * @param key
     * @param paramMap
     * @return
     */
    public  Object callByType(String type,String key, Map<String, Object> paramMap){
        // The manager calls this only on the module registered as "common", and only when the
        // requested module is not loaded. In that case type carries the requested module name, and
        // null goes back to the caller.
        return null;
    }
}
