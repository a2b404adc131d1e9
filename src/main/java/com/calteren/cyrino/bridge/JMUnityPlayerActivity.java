/*
 * Activity that bridges Unity game code to the CYRINO SDK. Unity first calls CYRINOInit to name
 * the GameObject that will receive SDK events. It then calls call, callBool, callInt or callString
 * with a JSON object string; parseJson2Map turns that string into a Map, and the typed result from
 * CYRINO goes back to Unity. Each Android lifecycle, intent, activity-result and permission
 * callback runs the Unity player's handling first and then goes to CYRINO. Calls made before
 * CYRINO is initialised get "", false or 0.
 */
package com.calteren.cyrino.bridge;

import android.content.Intent;
import android.os.Bundle;

import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.view.JMViewManager;
import com.calteren.cyrino.core.CYRINO;
import com.calteren.cyrino.core.callback.OnJMListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JMUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before CYRINO.onCreated so JMBase.getActivity() returns this activity to
        // modules and to later share calls.
        JMBase.setActivity(this);
        CYRINO.onCreated(this, savedInstanceState);
    }

    /**
     * Called from Unity. Only the first call takes effect because CYRINOImpl.init ignores repeats,
     * so later GameObject names are never used.
     */
    public void CYRINOInit( String sGameObjectName, String sCallbackMethodName)
    {
        // Posted to the UI thread, so unless Unity calls from that thread, CYRINOInit returns
        // before init runs, and an immediate call may still see CYRINO uninitialised.
        JMUnityPlayerActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Always empty, so Unity sends no module settings through this path.
                Map<String, String> moduleConfig = new HashMap<>();
                CYRINO.init(moduleConfig, new OnJMListener() {
                    @Override
                    public void callback(String moduleName, String funcName, String json) {
                        JMLog.i("CYRINO", " callback module:" + moduleName + " funcName:" + funcName + " data:" + json);
                        // Every SDK event reaches the GameObject's OnCYRINOCallback as JSON with
                        // moduleName, funcName and data.
                        UnityPlayer.UnitySendMessage(sGameObjectName, "OnCYRINOCallback", toJson(moduleName,funcName,json));
                    }
                });
            }
        });
    }

    /**
     * Fire-and-forget variant: the result of CYRINO.call is dropped, and modules answer, if at
     * all, through the OnCYRINOCallback events.
     */
    public void call(String module,String func,String parameters){
        JMLog.i(JMUnityPlayerActivity.class, "[CYRINOBridge] module: " + module + " func: " + func + "parameters: " + parameters );
        // The literal strings "null" and "NULL" count as no parameters, so a value stringified on
        // the Unity side still gives an empty map.
        if(parameters == null || parameters.equals("null") || parameters.equals("NULL")) {
            parameters = "";
        }
        Map paramsMap = new HashMap();
        // Malformed JSON such as "abc" makes new JSONObject throw; the error is logged and the
        // call still goes ahead with an empty map.
        if (!parameters.isEmpty()) {
            try {
                JSONObject paramsJson = new JSONObject(parameters);
                parseJson2Map(paramsJson, paramsMap);
            }catch (Exception e){
                JMLog.e("[FPXBridge] call: [FPXBridge call error]");
                e.printStackTrace();
            }
        }
        CYRINO.call(module,func,paramsMap);
    }

    /**
     * Parses parameters the same way as call; the result is false when CYRINO has no result or the
     * result does not read as "true".
     */
    public boolean callBool(String module,String func,String parameters){
        JMLog.i(JMUnityPlayerActivity.class, "[CYRINOBridge] module: " + module + " func: " + func + "parameters: " + parameters);
        if(parameters == null || parameters.equals("null") || parameters.equals("NULL")){
            parameters = "";
        }
        Map paramsMap = new HashMap();
        if(!parameters.isEmpty()) {
            try {
                JSONObject paramsJson = new JSONObject(parameters);
                parseJson2Map(paramsJson, paramsMap);
            }catch (Exception e){
                JMLog.e("[FPXBridge] callBool: [FPXBridge call error]");
                e.printStackTrace();
            }
        }
        return CYRINO.callBool(module,func,paramsMap);
    }

    /**
     * Unlike its siblings, this method does not filter the empty string. new JSONObject("")
     * throws, the catch logs it only at info level, and the call goes ahead with an empty map,
     * which is the same outcome as in the other methods.
     */
    public int callInt(String module,String func,String parameters) {
        JMLog.i(JMUnityPlayerActivity.class, "module: " + module + " func: " + func + "parameters: " + parameters);
        Map paramsMap = new HashMap();
        if (parameters != null && !parameters.equals("null") && !parameters.equals("NULL")) {
            try {
                JSONObject paramsJson = new JSONObject(parameters);
                parseJson2Map(paramsJson, paramsMap);
            } catch (Exception e) {
                JMLog.i(JMUnityPlayerActivity.class, e.getLocalizedMessage());
            }
        }
        return CYRINO.callInt(module, func, paramsMap);
    }

    /**
     * Parses parameters the same way as call; a missing result comes back as "" rather than null.
     */
    public String callString(String module,String func,String parameters){
        JMLog.i(JMUnityPlayerActivity.class, "[CYRINOBridge] module: " + module + " func: " + func + "parameters: " + parameters );
        if(parameters == null || parameters.equals("null") || parameters.equals("NULL")) {
            parameters = "";
        }
        Map paramsMap = new HashMap();
        if (!parameters.isEmpty()) {
            try {
                JSONObject paramsJson = new JSONObject(parameters);
                parseJson2Map(paramsJson, paramsMap);
            }catch (Exception e){
                JMLog.e(JMUnityPlayerActivity.class, "[CYRINOBridge] callString: [CYRINOBridge call error]");
                e.printStackTrace();
            }
        }
        return CYRINO.callString(module,func,paramsMap);
    }

    /**
     * Walks the top-level keys. A nested object becomes a HashMap by recursion, but an array
     * becomes a flat List of its raw elements, so objects inside arrays stay JSONObject. For
     * example, {"a":1,"b":{"c":"x"},"d":[{"e":2}]} gives {a=1, b={c=x}, d=[JSONObject {"e":2}]}. A
     * JSON null is stored as JSONObject.NULL.
     */
    private void parseJson2Map(JSONObject jsonObject, Map paramsMap) {
        for(Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Object object = jsonObject.opt(key);
            if(object instanceof JSONObject) {
                Map subMap = new HashMap();
                parseJson2Map((JSONObject)object, subMap);
                paramsMap.put(key, subMap);
            }else if(object instanceof JSONArray) {
                List tempList = new ArrayList();
                for(int i = 0; i < ((JSONArray) object).length(); i++) {
                    tempList.add(((JSONArray) object).opt(i));
                }
                paramsMap.put(key, tempList);
            }else{
                paramsMap.put(key, object);
            }
        }
    }

    /**
     * data is stored as a string and not parsed, so Unity gets it as an escaped JSON string field.
     * For example, ("pay","onResult","{\"ok\":true}") gives
     * {"moduleName":"pay","funcName":"onResult","data":"{\"ok\":true}"}. A null module or func
     * becomes "", while a null data leaves out the "data" key, because JSONObject.put with a null
     * value removes the mapping.
     */
    private String toJson(String module,String func,String data) {
        JSONObject obj = new JSONObject();
        try{
            obj.put("moduleName", module == null?"":module);
            obj.put("funcName", func == null?"":func);
            obj.put("data", data);
        }catch(Exception e){
            JMLog.e("JSONERROR", e.toString());
        }
        return obj.toString();
    }

    @Override
    protected void onStart() {
        // In this hook and the ones below, super runs first, so the Unity player has handled the
        // event before CYRINO modules see it.
        super.onStart();
        CYRINO.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CYRINO.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CYRINO.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CYRINO.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        CYRINO.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CYRINO.onDestroy();
        // JMBase.onDestroy runs only after CYRINO has passed onDestroy to its modules.
        JMBase.onDestroy();
    }

    /** A back press closes the top cancelable SDK view first; only otherwise does it reach the game. */
    @Override
    public void onBackPressed() {
        if (JMViewManager.isConsumeBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The new intent goes to CYRINO after the activity itself has handled it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        CYRINO.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        CYRINO.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CYRINO.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
