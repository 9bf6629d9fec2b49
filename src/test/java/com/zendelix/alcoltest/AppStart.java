/*
 * Runs the app's launcher activity under Robolectric and works through a script of steps from
 * target/start-steps.txt, printing a text view of the screen after the launch and after each step.
 * Activities are kept on a stack of controllers: launch pushes a new one, and settle pops finished
 * ones and follows activities the app starts. settle runs after every step and does several jobs:
 * it drains the main looper, gives surface views their surfaces, applies the soft keyboard, and
 * records any start made for a result. Web views get pages from a LocalServer through browse, and
 * Gallery and addSampleMovies supply picked files and playable movies. A step that throws a
 * RuntimeException is reported and the run goes on; the run stops once no activity is left.
 */
package com.zendelix.alcoltest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.TextView;
import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part of the start command (./start): launches the manifest's launcher activity the
 * way a phone would and carries out the steps in target/start-steps.txt, printing the screen after
 * each. Not a test: its name keeps it out of surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = AppStart.ShadowPlacedWebView.class)
public class AppStart {
	/**
	 * The top element is the current activity, which act() reads.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private Activity starter;
	/**
	 * These two fields are set by settle when an activity is started for a result. The "result"
	 * step uses them and then clears them.
	 */
	private Intent forResult;
	/**
	 * Holds how many toasts have been printed so far, so screen prints only a new one.
	 */
	private int toasts;
	/**
	 * Holds the keyboard state that keyboard() last applied, so the window is laid out again only
	 * when it changes.
	 */
	private boolean keyboardShown;
	/**
	 * Holds the last URL browse handled for each web view, so an unchanged page is not fetched
	 * again. The weak keys let views that are gone drop out.
	 */
	private final java.util.Map<WebView, String> browsed = new java.util.WeakHashMap<>();
	/**
	 * Holds the surface views that already have a surface, so their callbacks hear of it only
	 * once.
	 */
	private final Set<View> surfaced = Collections.newSetFromMap(new java.util.WeakHashMap<>());

	@Test
	public void run() throws Exception {
		List<String> steps = Files.readAllLines(new File("target/start-steps.txt").toPath());
		Robolectric.setupContentProvider(Gallery.class, "media");
		int port = LocalServer.start(new File("src/test/server"));
		System.setProperty("viz.server", "http://localhost:" + port + "/");
		// The remote movie is keyed by the same server address that is given to viz.server.
		addSampleMovies("http://localhost:" + port + "/");
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			System.out.println("> launch " + launch.getComponent().flattenToShortString());
			launch(launch);
			screen();
			for (String step : steps) {
				// Blank lines are skipped. The rest are split at the first run of whitespace into
				// the step name and its arguments.
				if (step.trim().isEmpty()) continue;
				System.out.println("> " + step);
				try {
					step(step.trim().split("\\s+", 2));
				} catch (RuntimeException e) {
					System.out.println("! step failed: " + e);
					e.printStackTrace(System.out);
				}
				screen();
				if (stack.isEmpty()) { System.out.println("(the app has closed)"); break; }
			}
		} finally {
			LocalServer.stop();
		}
	}

	/**
	 * A phone's web view takes the place its parent lays it out at, through its web engine;
	 * Robolectric's has no engine, so this places it as any view is placed.
	 */
	@Implements(WebView.class)
	public static class ShadowPlacedWebView extends ShadowWebView {
		@RealObject private WebView real;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Calls View's own setFrame on the real web view, so WebView's override is passed
			// over.
			return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left),
					ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
		}
	}

	/** Stands in for the phone's media store: the files that `result` steps picked, by index. */
	public static class Gallery extends ContentProvider {
		/**
		 * This list is static, so it is shared by every provider instance. An item's place in the
		 * list is the last segment of its content URI.
		 */
		static final List<String> files = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/*"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// The last URI segment is read as an index into files. A segment that is not a number
			// throws NumberFormatException.
			String path = files.get(Integer.parseInt(uri.getLastPathSegment()));
			// With no projection, the cursor has only the DATA column.
			String[] cols = projection != null ? projection : new String[] { MediaStore.Images.Media.DATA };
			Object[] row = new Object[cols.length];
			// Only the DATA column holds the file path; any other column requested is null.
			for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals(MediaStore.Images.Media.DATA) ? path : null;
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(row);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(files.get(Integer.parseInt(uri.getLastPathSegment()))),
					ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	/**
	 * Tells the phone's media player (Robolectric's) of the sample movies it can play: the asset
	 * media/sample.mp4 and the server's media/remote.mp4, ten seconds each; the stream from the
	 * server reports its buffering as it plays. An asset is opened as a descriptor of the app's
	 * package, so its offset there names it.
	 */
	static void addSampleMovies(String server) throws Exception {
		// This is set before the asset's key is built below, so that key is "package@" followed by
		// the asset's start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		AssetFileDescriptor movie = RuntimeEnvironment.getApplication().getAssets().openFd("media/sample.mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getFileDescriptor(), movie.getStartOffset(), movie.getLength()),
				new MediaInfo(10000, 0));
		MediaInfo remote = new MediaInfo(10000, 100);
		// At 500 ms into playback the stream reports 40% buffered, and at 1000 ms it reports 100%.
		remote.scheduleEventAtOffset(500, (player, shadow) -> buffered(player, 40));
		remote.scheduleEventAtOffset(1000, (player, shadow) -> buffered(player, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server + "media/remote.mp4"), remote);
	}

	private static void buffered(MediaPlayer player, int percent) {
		// The listener is read from the player's field by reflection. When the app set none,
		// nothing is reported.
		MediaPlayer.OnBufferingUpdateListener l = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		if (l != null) l.onBufferingUpdate(player, percent);
	}

	/**
	 * Gives each surface view on screen its surface once, as the phone's compositor does: the
	 * callbacks of its holder hear that the surface was created, at the view's size.
	 */
	static void giveSurfaces(View v, Set<View> done) {
		// Walks the whole subtree before looking at v itself.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) giveSurfaces(((ViewGroup) v).getChildAt(i), done);
		// done.add both checks and records a view. A surface view that is hidden now is not
		// recorded, so a later call can still give it a surface.
		if (!(v instanceof SurfaceView) || !v.isShown() || !done.add(v)) return;
		SurfaceHolder holder = ((SurfaceView) v).getHolder();
		// The callbacks are copied first, so a callback that adds or removes callbacks does not
		// disturb this loop.
		for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
		}
	}

	private Activity act() {
		return stack.peek().get();
	}

	private void launch(Intent intent) throws Exception {
		// The class is loaded from the component name, so the intent must name its component.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> prev = stack.peek();
		// The steps go in a phone's order: pause the old activity, set up the new one, then stop
		// the old one. Hiding the old decor view keeps it out of windows(), so touches and dumps
		// reach the new activity.
		if (prev != null) prev.pause();
		stack.push(Robolectric.buildActivity(cls, intent));
		stack.peek().setup();
		if (prev != null) prev.stop().get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
		// Follows whatever the new activity did while it started.
		settle();
	}

	private void step(String[] s) throws Exception {
		// a is everything after the step name and n is its words. For a one-word step, a is "" and
		// n is {""}.
		String a = s.length > 1 ? s[1] : "";
		String[] n = a.split("\\s+");
		switch (s[0]) {
		case "tap": {
			float x = Float.parseFloat(n[0]), y = Float.parseFloat(n[1]);
			long t = SystemClock.uptimeMillis();
			// A tap is a down and an up at the same point, 50 ms apart, with the same down time.
			touch(MotionEvent.ACTION_DOWN, t, t, x, y);
			idle(Duration.ofMillis(50));
			touch(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), x, y);
			break;
		}
		case "swipe": {
			float x1 = Float.parseFloat(n[0]), y1 = Float.parseFloat(n[1]);
			float x2 = Float.parseFloat(n[2]), y2 = Float.parseFloat(n[3]);
			// "swipe X1 Y1 X2 Y2 MS" makes ten equal moves, and the tenth is the up. For example,
			// "swipe 100 500 100 100 300" moves 40 px up every 30 ms.
			long ms = Long.parseLong(n[4]), t = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, t, t, x1, y1);
			for (int i = 1; i <= 10; i++) {
				idle(Duration.ofMillis(ms / 10));
				touch(i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, t, SystemClock.uptimeMillis(),
						x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			}
			break;
		}
		case "pinch": { // two fingers across X,Y, D1 apart, spread or close to D2 apart
			float x = Float.parseFloat(n[0]), y = Float.parseFloat(n[1]);
			float d1 = Float.parseFloat(n[2]), d2 = Float.parseFloat(n[3]);
			long ms = Long.parseLong(n[4]), t = SystemClock.uptimeMillis();
			// Puts pointer index 1 into the action's index bits, to mark the second finger going
			// down or up.
			int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// The first finger goes down alone at X - D1/2, and the second then joins at X + D1/2.
			fingers(MotionEvent.ACTION_DOWN, t, t, x, y, d1, 1);
			fingers(MotionEvent.ACTION_POINTER_DOWN | second, t, t, x, y, d1, 2);
			for (int i = 1; i <= 10; i++) {
				idle(Duration.ofMillis(ms / 10));
				// The gap changes evenly over ten moves. For example, D1=100 and D2=300 add 20 px
				// to the gap each move.
				fingers(MotionEvent.ACTION_MOVE, t, SystemClock.uptimeMillis(), x, y, d1 + (d2 - d1) * i / 10, 2);
			}
			// The second finger lifts first, then the first finger lifts alone, both at gap D2.
			fingers(MotionEvent.ACTION_POINTER_UP | second, t, SystemClock.uptimeMillis(), x, y, d2, 2);
			fingers(MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), x, y, d2, 1);
			break;
		}
		case "home": { // the user goes to the home screen, then opens the app again
			stack.peek().userLeaving().pause().stop();
			// Settling between the stop and the restart lets the work queued by the stop run
			// first.
			settle();
			stack.peek().restart().resume().visible();
			break;
		}
		case "rotate": { // turns the phone between portrait and landscape
			boolean portrait = act().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// Turns the current orientation into its opposite qualifier. configurationChange then
			// delivers the new configuration to the top activity.
			RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
			stack.peek().configurationChange();
			break;
		}
		case "recreate": { // the system ends the activity and makes it again from its saved state
			stack.peek().recreate();
			break;
		}
		case "type": {
			// A trailing \n presses the keyboard's Done key.
			boolean done = a.endsWith("\\n");
			if (done) a = a.substring(0, a.length() - 2);
			View f = top().findFocus();
			// Editable text in the focused view is appended directly. Otherwise each character
			// becomes virtual keyboard key events sent to the top window.
			if (f instanceof TextView && ((TextView) f).getEditableText() != null) {
				((TextView) f).getEditableText().append(a);
				if (done) ((TextView) f).onEditorAction(EditorInfo.IME_ACTION_DONE);
			} else
				for (KeyEvent k : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(a.toCharArray()))
					top().dispatchKeyEvent(k);
			break;
		}
		case "back": {
			long t = SystemClock.uptimeMillis();
			View w = top();
			// The Back down and up go to the top window, so a dialog or popup over the activity
			// gets them first.
			w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
			w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
			break;
		}
		case "menu": {
			// Builds the options menu through the activity's own panel callbacks. It prints each
			// title, then picks the item whose title equals the whole argument exactly.
			Menu m = new RoboMenu(act());
			act().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
			act().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
			MenuItem hit = null;
			for (int i = 0; i < m.size(); i++) {
				System.out.println("  menu item: " + m.getItem(i).getTitle());
				if (a.equals(String.valueOf(m.getItem(i).getTitle()))) hit = m.getItem(i);
			}
			if (hit != null) act().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, hit);
			else System.out.println("! no menu item \"" + a + "\"");
			break;
		}
		case "wait": {
			long ms = Long.parseLong(n[0]);
			// Sleeps in real time and advances the looper in slices of at most 50 ms, so both real
			// threads and posted work move on. For example, "wait 120" runs slices of 50, 50 and
			// 20 ms.
			for (long done = 0; done < ms; done += 50) {
				Thread.sleep(Math.min(50, ms - done));
				idle(Duration.ofMillis(Math.min(50, ms - done)));
			}
			break;
		}
		case "result": {
			// "result CODE [URI]" works only after settle has recorded a start made for a result.
			if (forResult == null) { System.out.println("! no activity was started for a result"); break; }
			String uri = n.length > 1 ? n[1] : null;
			// A path is added to Gallery and replaced by its content URI. The first picked file
			// becomes .../media/0.
			if (uri != null && uri.startsWith("/")) { // a file picked from the phone's gallery
				Gallery.files.add(new File(uri).getAbsolutePath());
				uri = "content://media/external/images/media/" + (Gallery.files.size() - 1);
			}
			Intent data = uri != null ? new Intent().setData(Uri.parse(uri)) : null;
			// Delivers onActivityResult to the activity that made the start. Clearing forResult
			// lets each start get only one result.
			shadowOf(starter).receiveResult(forResult, Integer.parseInt(n[0]), data);
			forResult = null;
			break;
		}
		case "browse": { // does a browser's part for each web view on screen
			for (View w : windows()) browse(w);
			break;
		}
		case "link": { // follows a link to URL (relative to the page's) in the page of the web view at X,Y
			WebView web = null;
			// Windows are checked bottom first, and each later hit replaces the one before, so the
			// topmost web view wins.
			for (View w : windows()) web = webViewAt(w, Integer.parseInt(n[0]), Integer.parseInt(n[1]), web);
			if (web == null) { System.out.println("! no web view at " + n[0] + "," + n[1]); break; }
			String url = n[2].contains(":") || web.getUrl() == null ? n[2] : web.getUrl().substring(0, web.getUrl().lastIndexOf('/') + 1) + n[2];
			// The app's client decides first, and only a URL it does not take over is loaded and
			// browsed.
			if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
				web.loadUrl(url);
				browse(web);
			}
			break;
		}
		case "restart": { // ends the app and starts it again, as a phone would on the next start
			while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
			launch(RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
			break;
		}
		case "offline": { // the local server goes away
			LocalServer.stop();
			break;
		}
		case "shot": {
			File file = new File(a);
			// A relative path is resolved against the start.cwd property, or else against the
			// working directory.
			if (!file.isAbsolute()) file = new File(System.getProperty("start.cwd", "."), a);
			View d = act().getWindow().getDecorView();
			// The bitmap has the size of the current activity's decor view. Windows are drawn
			// bottom first at their screen positions, so upper ones paint over lower ones.
			Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			int[] o = new int[2];
			for (View w : windows()) {
				w.getLocationOnScreen(o);
				c.save();
				c.translate(o[0], o[1]);
				w.draw(c);
				c.restore();
			}
			try (OutputStream out = new FileOutputStream(file)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  wrote " + file);
			break;
		}
		default:
			System.out.println("! unknown step " + s[0]);
		}
		// Every step, an unknown one included, ends by settling.
		settle();
	}

	/**
	 * Requests the page a web view was last asked to load, follows redirects, and hands each URL to
	 * the view's client as a browser would; it stops where the client takes the URL over or the
	 * view leaves the screen.
	 */
	private void browse(View v) throws Exception {
		// Children are visited before v itself.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) browse(((ViewGroup) v).getChildAt(i));
		if (!(v instanceof WebView) || !v.isShown()) return;
		WebView web = (WebView) v;
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = web.getUrl();
		// A page loaded as data with a base URL is tracked by that base URL.
		if (url == null && shadowOf(web).getLastLoadDataWithBaseURL() != null)
			url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		// A URL already handled for this view is skipped, so calling browse after each step does
		// not fetch it again.
		if (url == null || url.equals(browsed.get(web))) return;
		browsed.put(web, url);
		// Follows at most 10 hops, and only while the view stays on screen.
		for (int hop = 0; url != null && hop < 10 && web.isShown(); hop++) {
			// The first URL is not offered to shouldOverrideUrlLoading, because the app itself
			// asked for it; redirect targets are offered.
			if (hop > 0 && client.shouldOverrideUrlLoading(web, url)) return;
			System.out.println("  browser: " + url);
			client.onPageStarted(web, url, null);
			// Lets the app react to onPageStarted, which may hide the view.
			settle();
			if (!web.isShown()) return;
			String next = null;
			if (url.startsWith("http")) {
				HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are not followed automatically, so each hop goes through the client.
				// The Location header is resolved against the current URL.
				h.setInstanceFollowRedirects(false);
				int code = h.getResponseCode();
				if (code / 100 == 3) next = new URL(new URL(url), h.getHeaderField("Location")).toString();
				else if (code >= 400) client.onReceivedError(web, WebViewClient.ERROR_UNKNOWN, "HTTP " + code, url);
				h.disconnect();
			}
			if (next == null) {
				client.onPageFinished(web, url);
				WebHistoryItem current = web.copyBackForwardList().getCurrentItem();
				// Adds the URL to the history only when it is not already the current item, so
				// each page is added once.
				if (current == null || !url.equals(current.getUrl())) shadowOf(web).pushEntryToHistory(url);
			}
			settle();
			url = next;
		}
	}

	/** The topmost shown web view at X,Y on screen inside v, else found. */
	private WebView webViewAt(View v, int x, int y, WebView found) {
		int[] o = new int[2];
		v.getLocationOnScreen(o);
		// Coordinates are in screen pixels. A hidden view, or one that does not contain the point,
		// leaves found unchanged, and its children are not searched.
		if (!v.isShown() || x < o[0] || y < o[1] || x >= o[0] + v.getWidth() || y >= o[1] + v.getHeight()) return found;
		// A web view's own children are not searched.
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found = webViewAt(((ViewGroup) v).getChildAt(i), x, y, found);
		return found;
	}

	/** Sends a touch to the topmost window, in screen pixels. */
	private void touch(int action, long down, long t, float x, float y) {
		View w = top();
		int[] o = new int[2];
		w.getLocationOnScreen(o);
		// Converts screen coordinates into window coordinates. For a window at (40,300), a tap at
		// 100,400 arrives at 60,100.
		MotionEvent e = MotionEvent.obtain(down, t, action, x - o[0], y - o[1], 0);
		w.dispatchTouchEvent(e);
		e.recycle();
	}

	/** One finger, or two D apart across X,Y, on the topmost window. */
	private void fingers(int action, long down, long t, float x, float y, float d, int count) {
		View w = top();
		int[] o = new int[2];
		w.getLocationOnScreen(o);
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// The pointer ids equal their indices, which the pointer-index bits in the "pinch"
			// step rely on.
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits at X - D/2 and finger 1 at X + D/2, both at Y.
			c[i].x = x - o[0] + (i == 0 ? -d / 2 : d / 2);
			c[i].y = y - o[1];
			c[i].pressure = c[i].size = 1;
		}
		// The event is marked as coming from a touchscreen, with pressure and size of 1 on each
		// finger.
		MotionEvent e = MotionEvent.obtain(down, t, action, count, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		w.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * The phone's part for the soft keyboard: while it shows it takes the bottom 200 px of the
	 * window's visible frame (the window keeps its size), and the window is laid out again.
	 */
	private void keyboard() {
		boolean shown = shadowOf((InputMethodManager) act().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
		if (shown == keyboardShown) return;
		keyboardShown = shown;
		View d = act().getWindow().getDecorView();
		// The display is made 200 px shorter than the decor view while the keyboard shows.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(d.getHeight() - (shown ? 200 : 0));
		// Layout is forced on every view so the measure below is not skipped. The decor view is
		// then measured and laid out again at its current size.
		forceLayout(d);
		d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
		d.layout(d.getLeft(), d.getTop(), d.getRight(), d.getBottom());
		// Runs the work that the layout posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void forceLayout(View v) {
		v.forceLayout();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) forceLayout(((ViewGroup) v).getChildAt(i));
	}

	/** The shown windows (activity, dialogs, popups), bottom first. */
	private List<View> windows() {
		List<View> out = new ArrayList<>();
		WindowManagerGlobal g = WindowManagerGlobal.getInstance();
		for (String name : g.getViewRootNames()) {
			View v = g.getRootView(name);
			// Roots that are hidden or have no width are left out, such as stopped activities
			// hidden by launch.
			if (v != null && v.isShown() && v.getWidth() > 0) out.add(v);
		}
		return out;
	}

	private View top() {
		List<View> w = windows();
		// Falls back to the current activity's decor view when no window qualifies.
		return w.isEmpty() ? act().getWindow().getDecorView() : w.get(w.size() - 1);
	}

	private void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Runs what is due, then follows the app to an activity it started or back to the previous one. */
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (View w : windows()) giveSurfaces(w, surfaced);
		// Idles again so work posted by the surface callbacks runs.
		shadowOf(Looper.getMainLooper()).idle();
		if (stack.isEmpty()) return;
		keyboard();
		IntentForResult r;
		// Drains the starts made by the top activity and prints each one. A start with a request
		// code of 0 or more is kept for "result". A start of a component in the app's own package
		// is launched, and settle returns at once, since launch settles again.
		while ((r = shadowOf(act()).getNextStartedActivityForResult()) != null) {
			Intent i = r.intent;
			System.out.println("  started activity: action=" + i.getAction() + " component="
					+ (i.getComponent() == null ? null : i.getComponent().flattenToShortString()) + " data=" + i.getData()
					+ (r.requestCode >= 0 ? " (for result " + r.requestCode + ")" : ""));
			if (r.requestCode >= 0) { starter = act(); forResult = i; }
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(act().getPackageName())) {
				launch(i);
				return;
			}
		}
		// A finishing top activity is popped and destroyed. The one below is restarted and settled
		// in turn, to follow what it does next.
		if (act().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			done.pause().stop().destroy();
			if (!stack.isEmpty()) {
				stack.peek().restart().resume().visible();
				settle();
			}
		}
	}

	private void screen() {
		if (stack.isEmpty()) return;
		System.out.println("screen: " + act().getClass().getSimpleName());
		for (View w : windows()) dump(w, 1);
		// Only the latest dialog is reported.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) System.out.println("dialog: " + shadowOf(d).getTitle());
		if (shadowOf((InputMethodManager) act().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible())
			System.out.println("keyboard: shown");
		// Prints only when the toast count has grown. If several toasts were shown since the last
		// screen, only the latest one's text is printed.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void dump(View v, int depth) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		StringBuilder b = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
		// A widget holder prints its widget's id. Any other view prints its resource entry name,
		// or the raw number if the lookup throws.
		if (v instanceof RFWidgetHolder && ((RFWidgetHolder) v).getWidget() != null)
			b.append(" widget=").append(((RFWidgetHolder) v).getWidget().getId());
		else if (v.getId() > 0) {
			try {
				b.append(" id=").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				b.append(" id=").append(v.getId());
			}
		}
		if (v instanceof TextView) b.append(" text=\"").append(((TextView) v).getText()).append('"');
		if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
		int[] o = new int[2];
		v.getLocationOnScreen(o);
		// Appends the screen position and size, for example " [0,63 1080x200]".
		b.append(" [").append(o[0]).append(',').append(o[1]).append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
		System.out.println(b);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), depth + 1);
	}
}
