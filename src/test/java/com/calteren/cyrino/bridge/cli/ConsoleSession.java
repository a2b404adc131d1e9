/*
 * Runs an interactive session under Robolectric, reading one command per line from stdin. Lines
 * are trimmed, blank lines and lines starting with # are skipped, and each command is echoed with
 * "> " and split into at most four words. It is then dispatched to Host, the game activity,
 * StandInServer or a reflective field write. Exceptions become "error: …" output, and the loop
 * goes on. Messages to the game are printed with "<< ", and the session ends on quit or at the end
 * of input.
 */
package com.calteren.cyrino.bridge.cli;

import android.content.Intent;
import android.os.BatteryManager;

import com.calteren.cyrino.bridge.Host;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;

/** The body of {@link Console}, run under Robolectric (its name is no test's): one command a line from stdin. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConsoleSession {

    @Test
    public void session() throws Exception {
        StandInServer.start();
        // Set before Host starts the activity, so messages sent during the start are printed too.
        UnityPlayer.listener = line -> System.out.println("<< " + line);
        // Android logs go to stderr, which leaves stdout for results and messages.
        ShadowLog.stream = System.err;
        Host host = new Host();
        // Lists the module load lines the start logged, from "module: " on.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("load success") || item.msg.contains("load failed")) {
                System.out.println(item.msg.substring(item.msg.indexOf("module: ")));
            }
        }
        System.out.println("ready: the game activity is resumed");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 4 keeps the rest of the line, spaces included, in w[3]: "call share
            // shareText {"text": "a b"}" gives the params {"text": "a b"}.
            String[] w = line.split("\\s+", 4);
            String out;
            try {
                switch (w[0]) {
                    case "quit":
                        // Tears down the game activity, and returning ends the test normally, so
                        // Console exits with 0.
                        host.game.pause().stop().destroy();
                        System.out.println("bye");
                        return;
                    case "init":
                        host.activity().CYRINOInit(w.length > 1 ? w[1] : "Game", "OnCYRINOCallback");
                        out = "ok";
                        break;
                    case "call":
                        // Params default to ""; a missing module or function raises
                        // ArrayIndexOutOfBoundsException, which is reported as an error.
                        host.activity().call(w[1], w[2], w.length > 3 ? w[3] : "");
                        out = "ok";
                        break;
                    case "callString":
                        out = host.activity().callString(w[1], w[2], w.length > 3 ? w[3] : "");
                        break;
                    case "callBool":
                        out = String.valueOf(host.activity().callBool(w[1], w[2], w.length > 3 ? w[3] : ""));
                        break;
                    case "callInt":
                        out = String.valueOf(host.activity().callInt(w[1], w[2], w.length > 3 ? w[3] : ""));
                        break;
                    case "views":
                        out = String.join("\n", host.views());
                        break;
                    case "click":
                        // Takes everything after "click" as the text, so labels with spaces work.
                        out = host.click(line.substring(5).trim()) ? "clicked" : "no such view (or disabled)";
                        break;
                    case "type": {
                        String[] t = line.substring(4).trim().split("\\s+", 2);
                        // The hint is the first word with underscores standing for spaces: "type
                        // Phone_number 555" types 555 into the field hinted "Phone number".
                        out = host.type(t[0].replace('_', ' '), t.length > 1 ? t[1] : "") ? "typed" : "no such field";
                        break;
                    }
                    case "back":
                        host.back();
                        out = "back";
                        break;
                    case "allow":
                    case "deny":
                        out = host.answerPermission(w[0].equals("allow")) ? "answered" : "no permission dialog";
                        break;
                    case "started": {
                        // top() runs the pending starts first, so the list is complete.
                        host.top();
                        StringBuilder b = new StringBuilder();
                        for (Intent i : host.started) {
                            b.append(i).append(i.getExtras() == null ? "" : " " + i.getExtras()).append('\n');
                        }
                        out = b.toString().trim();
                        break;
                    }
                    case "server":
                        if ("stop".equals(w[1])) StandInServer.stop(); else StandInServer.start();
                        out = "stand-in server " + w[1];
                        break;
                    case "page": {
                        // Prints the shown page's URL or "no page shown", followed by each link's
                        // text and target.
                        StringBuilder b = new StringBuilder(WebPage.shown(host) == null ? "no page shown" : WebPage.shown(host).getUrl());
                        WebPage.links(host).forEach((text, url) -> b.append("\n  link \"").append(text).append("\" -> ").append(url));
                        out = b.toString();
                        break;
                    }
                    case "follow":
                        out = WebPage.follow(host, line.substring(6).trim());
                        break;
                    case "battery":
                        // The level is out of a scale of 100; "battery 15 charging" sends level 15
                        // and charging status, and any other second word means discharging.
                        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(w[1])).putExtra(BatteryManager.EXTRA_SCALE, 100)
                                .putExtra(BatteryManager.EXTRA_STATUS, w.length > 2 && w[2].equals("charging")
                                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
                        out = "battery " + w[1] + "%";
                        break;
                    case "install":
                        host.install(w[1]);
                        out = "installed " + w[1];
                        break;
                    case "finish":
                        // "ok" maps to -1 (Activity.RESULT_OK) and anything else to 0; an optional
                        // key=value becomes an extra, split at the first '=' so the value may
                        // contain more.
                        out = host.finishStarted(w[1], w[2].equals("ok") ? -1 : 0, w.length > 3
                                ? new Intent().putExtra(w[3].split("=", 2)[0], w[3].split("=", 2)[1]) : null)
                                ? "finished" : "nothing started in " + w[1];
                        break;
                    case "outside": {
                        // Clicks the last child of the top activity's content, the view added
                        // last.
                        android.view.ViewGroup content = host.top().findViewById(android.R.id.content);
                        content.getChildAt(content.getChildCount() - 1).performClick();
                        out = "tapped";
                        break;
                    }
                    case "fcm": {
                        com.calteren.jm.fcmpush.FcmPushService service =
                                org.robolectric.Robolectric.buildService(com.calteren.jm.fcmpush.FcmPushService.class).create().get();
                        if (w[1].equals("token")) {
                            // "fcm token" sends a fresh random token; any other second word
                            // delivers a message whose sender is w[2] and whose optional body is
                            // w[3].
                            String token = "fcm-" + java.util.UUID.randomUUID().toString().replace("-", "");
                            service.onNewToken(token);
                            out = "new token " + token;
                        } else {
                            android.os.Bundle message = new android.os.Bundle();
                            message.putString("from", w[2]);
                            if (w.length > 3) message.putString("body", w[3]);
                            service.onMessageReceived(new com.google.firebase.messaging.RemoteMessage(message));
                            out = "delivered";
                        }
                        break;
                    }
                    case "date":
                        // Expects yyyy-MM-dd, as Host.pickDate splits it.
                        out = host.pickDate(w[1]) ? "picked " + w[1] : "no date picker shown";
                        break;
                    case "set": {
                        // set CLASS.FIELD VALUE: a static setting of a stand-in (CLASS: a standin.server class or a full name).
                        String target = w[1].substring(0, w[1].lastIndexOf('.'));
                        java.lang.reflect.Field field = Class.forName(target.contains(".") ? target : "standin.server." + target)
                                .getField(w[1].substring(w[1].lastIndexOf('.') + 1));
                        String value = w.length > 2 ? w[2] : "";
                        // The value is parsed by the field's type: boolean, int, and otherwise a
                        // String, where "null" sets null.
                        field.set(null, field.getType() == boolean.class ? (Object) Boolean.parseBoolean(value)
                                : field.getType() == int.class ? (Object) Integer.parseInt(value) : "null".equals(value) ? null : value);
                        out = w[1] + " = " + field.get(null);
                        break;
                    }
                    case "oulogin":
                        out = OuLibraryCaller.login();
                        break;
                    case "wait":
                        // Seconds may be fractional: "wait 1.5" idles 1500 ms.
                        host.idle((long) (Double.parseDouble(w[1]) * 1000));
                        out = "waited";
                        break;
                    default:
                        out = "unknown command: " + w[0];
                }
            } catch (Exception e) {
                // Any failure, whether a missing word or a bad number, is printed and the session
                // continues.
                out = "error: " + e;
            }
            // Runs the looper after every command, failed ones too, so the messages the command
            // causes can print before its result.
            host.idle(200);
            System.out.println(out);
            // Flushes so a reader on a pipe sees each result right away.
            System.out.flush();
        }
    }
}
