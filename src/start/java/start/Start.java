package start;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.Gardafen;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.api.GardafenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, with Robolectric standing for Android: starts the backend stand-in, points the SDK at
 * it, logs in, calls the route named by -Droute (default dashboard), launches the MainActivity that the SDK
 * started and writes a PNG of its window and its visible texts to target/.
 * Run: mvn -B -Pstart test [-Droute=messageCenter] [-Dtoken=member-token-1] [-Ddata=stubs/server/data]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static final String API_KEY = "test-api-key";
    private static BackendServer server;

    /** Starts the backend stand-in once and points the SDK at it, as a host's setting would. */
    public static Gardafen configure(String dataDir) throws Exception {
        if (server == null) server = BackendServer.start(new File(dataDir));
        GardafenAPI.tasBaseUrl = server.baseUrl();
        Gardafen gardafen = Gardafen.getInstance(RuntimeEnvironment.getApplication());
        gardafen.setTestApiKey(API_KEY);
        return gardafen;
    }

    public static BackendServer server() {
        return server;
    }

    /** Runs an SDK call and the main looper until its listener answers: null on success, else "code message". */
    public static String await(Consumer<Gardafen.OnCompleteListener> call) throws InterruptedException {
        final String[] result = new String[1];
        final boolean[] done = new boolean[1];
        call.accept(new Gardafen.OnCompleteListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                result[0] = code + " " + errorMessage;
                done[0] = true;
            }
        });
        for (int i = 0; i < 1500 && !done[0]; i++) idle(20);
        if (!done[0]) return "timeout";
        return result[0];
    }

    /** Lets the SDK's threads answer for a while, running what they post to the main looper. */
    public static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the activity that the SDK asked Android to start, as Android would. The SDK posts a
     * route's success before its thread starts the activity, so the start is waited for.
     */
    public static MainActivity launchStartedActivity() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(application).getNextStartedActivity();
        for (int i = 0; i < 250 && intent == null; i++) {
            idle(20);
            intent = shadowOf(application).getNextStartedActivity();
        }
        if (intent == null) throw new IllegalStateException("the SDK started no activity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    public static List<String> visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    public static Gardafen.TDRoute route(String name) {
        return Gardafen.TDRoute.valueOf("TDRoute" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    @Test
    public void start() throws Exception {
        String routeName = System.getProperty("route", "dashboard");
        Gardafen gardafen = configure(System.getProperty("data", "stubs/server/data"));
        String failure = await(l -> gardafen.loginWithToken(System.getProperty("token", "member-token-1"), l));
        if (failure != null) throw new IllegalStateException("login failed: " + failure);
        failure = await(l -> gardafen.callRoute(route(routeName), l));
        if (failure != null) throw new IllegalStateException(routeName + " failed: " + failure);
        View window = launchStartedActivity().getWindow().getDecorView();

        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File target = new File("target");
        try (FileOutputStream out = new FileOutputStream(new File(target, "start-" + routeName + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String texts = String.join("\n", visibleTexts(window, new ArrayList<>()));
        Files.write(new File(target, "start-" + routeName + ".txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
        System.out.println("Shown after " + routeName + ":\n" + texts);
        server.stop();
        server = null;
    }
}
