/*
 * Robolectric tests that drive the forms screens through real touches, typing and spinner
 * selections, then read widget labels, toasts, started intents and widget properties to check what
 * each screen's actions did. Every test starts from openForms, which builds and resumes the
 * activity, taps go-forms and keeps the sandbox that LoadView then reports as current. tearDown
 * stops the once and tick timer widgets of that sandbox before destroying the activity. Every
 * helper that changes the UI ends by idling the main looper, so work posted by a touch or an edit
 * has run before the next assertion. The timer tests mix real sleeps with that idling.
 */
package com.zendelix.alcoltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrilio.stubserver.LocalServer;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.widgets.RFTimerWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** views/forms.xml and views/email.xml: text input, selector, validation, email, media picker, timer. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest
{
    private ActivityController<EngineAlcolTest> controller;
    /**
     * Sandbox of the forms screen, captured in openForms; tests that tap go-cities look up widgets
     * through LoadView.getCurrentSandbox() instead of this field.
     */
    private RFSandbox forms;

    @Before
    public void openForms()
    {
        controller = Robolectric.buildActivity(EngineAlcolTest.class).setup();
        tap("go-forms");
        // Read after tap has idled the looper, so the screen change started by go-forms has
        // already taken place.
        forms = LoadView.getCurrentSandbox();
    }

    @After
    public void tearDown()
    {
        ((RFTimerWidget)forms.findWidgetById("once")).stop();
        ((RFTimerWidget)forms.findWidgetById("tick")).stop();
        // The timers are stopped through the sandbox captured at setup before the activity is
        // paused, stopped and destroyed.
        controller.pause().stop().destroy();
    }

    private Activity activity()
    {
        return controller.get();
    }

    private View view(String id)
    {
        // Widgets are found by their view id anywhere under the decor view, using MainScreenTest's
        // finder.
        return MainScreenTest.findWidgetView(activity().getWindow().getDecorView(), id);
    }

    private String text(String id)
    {
        return ((TextView)view(id)).getText().toString();
    }

    private static void idle()
    {
        // Runs the tasks on the main looper that are due now; delayed tasks stay queued until the
        // looper clock is moved on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String id)
    {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moves the looper clock by the same 50 ms that separates the down and up event times, so
        // anything due during the press runs before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private void type(String id, String text)
    {
        EditText field = (EditText)view(id);
        // Focus comes first so the focus handlers run before the text changes; this is what sets
        // the focus label to focused, and later to left.
        field.requestFocus();
        // Appending keeps what the field already holds, so typing yz into a field showing Hi gives
        // Hiyz.
        field.getEditableText().append(text);
        idle();
    }

    private void pick(String id, int position)
    {
        ((Spinner)view(id)).setSelection(position);
        // Idling lets the effects of the selection reach the labels before they are read.
        idle();
    }

    private static void sleep(long ms) throws InterruptedException
    {
        // The sleep is in real time and is followed by an idle, so anything posted to the main
        // looper during the sleep is handled before the next check.
        Thread.sleep(ms);
        idle();
    }

    @Test
    public void textInputEchoesTypingAndFollowsItsProperties()
    {
        EditText name = (EditText)view("name");
        assertEquals("Your name", name.getHint().toString());
        type("name", "Ann");
        assertEquals("focused", text("focus"));
        assertEquals("You typed: Ann", text("echo"));

        type("pin", "123456");
        EditText pin = (EditText)view("pin");
        // Six digits are typed but only four remain, so the pin field caps its length at four.
        assertEquals("1234", pin.getText().toString());
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Masking with TYPE_MASK_CLASS drops the variation and flag bits, so only the numeric
        // class is compared.
        assertEquals(InputType.TYPE_CLASS_NUMBER, pin.getInputType() & InputType.TYPE_MASK_CLASS);
        // Focusing pin took focus from name, which the focus label reports as left.
        assertEquals("left", text("focus"));

        InputMethodManager imm = (InputMethodManager)activity().getSystemService(Context.INPUT_METHOD_SERVICE);
        tap("kb-show");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        tap("kb-hide");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void selectorsListTheirItemsAndReportPicks()
    {
        Spinner color = (Spinner)view("color");
        Spinner fruit = (Spinner)view("fruit");
        assertEquals(4, color.getCount());
        // The colour selector has an empty first row plus three colours, so it has four rows;
        // position 2 is Green with value g and position 3 is Blue with value b.
        assertEquals("", color.getAdapter().getItem(0));
        assertEquals(Arrays.asList("Apple", "Banana", "Cherry"),
                Arrays.asList(fruit.getAdapter().getItem(0), fruit.getAdapter().getItem(1), fruit.getAdapter().getItem(2)));
        assertEquals("Nothing picked", text("picked"));

        pick("color", 2);
        // The label shows both the text and the value of the picked row.
        assertEquals("Picked Green (g)", text("picked"));
        pick("fruit", 1);
        assertEquals("Fruit Banana", text("picked"));

        // set by the app, the selection changes without an item-selected event
        forms.findWidgetById("color").setProperty("selected-item-text", "Blue");
        idle();
        assertEquals(3, color.getSelectedItemPosition());
        // The value follows the new text, while the picked label still shows the last pick made by
        // the user.
        assertEquals("b", forms.findWidgetById("color").getProperty("selected-item-value"));
        assertEquals("Fruit Banana", text("picked"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // text is measured for real, so it wraps
    public void inputWithTextAndActionsKeepsWhatIsTypedAndGrows()
    {
        tap("go-cities");
        assertEquals("Hi", text("city"));
        type("city", "yz");
        assertEquals("Hiyz", text("city"));
        assertEquals("City=Hiyz", text("mirror"));
        tap("clear");
        assertEquals("Cleared", text("city"));
        assertEquals("City=Cleared", text("mirror"));

        // The height is read before typing so that the extra wrapped lines can be seen as growth.
        int height = view("memo").getHeight();
        type("memo", " and it grows as more and more words are typed in here");
        assertTrue(view("memo").getHeight() > height);
    }

    @Test
    public void providerSelectorGivesItsRowsTextAndValue()
    {
        tap("go-cities");
        // Before any pick, the size selector shows Small and the follow label shows its value s.
        assertEquals("Size Small", text("size-text"));
        assertEquals("Follow s", text("follow"));
        pick("size", 2);
        assertEquals("Follow l", text("follow"));

        pick("town", 1);
        assertEquals("Lima/LIM", text("town-picked"));
        tap("check");
        assertEquals("Town LIM", text("checked"));
        pick("town", 0);
        assertEquals("Oslo/OSL", text("town-picked"));
    }

    @Test
    public void requiredFieldsStopAnActionUntilFilledIn() throws Exception
    {
        tap("submit");
        // With the name empty and no colour picked, the action is blocked, the form's own message
        // is shown and status keeps its text.
        assertEquals("Enter a name and pick a colour", ShadowToast.getTextOfLatestToast());
        assertEquals("Not sent", text("status"));

        type("name", "Ann");
        tap("submit");
        // A second toast has appeared, because the colour is still missing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Not sent", text("status"));

        pick("color", 1);
        tap("submit");
        // No new toast appears once both fields are filled, and the action sets status.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Sent: Ann, Red", text("status"));

        // without a message of its own, the default one is shown
        ((EditText)view("name")).setText("");
        // Builds a set action directly with should-validate-input YES and runs it with the name
        // widget as source; since the name is empty again, validation blocks it.
        new RFAction(Arrays.asList(new TagValue("type", "set"), new TagValue("widget-id", "status"),
                new TagValue("text", "again"), new TagValue("should-validate-input", "YES"))).execute(forms.findWidgetById("name"));
        idle();
        assertEquals("All required form fields must be filled out before continuing", ShadowToast.getTextOfLatestToast());
        assertEquals("Sent: Ann, Red", text("status"));
    }

    @Test
    public void emailOpensTheMailAppAndHearsItReturn() throws Exception
    {
        tap("go-email");
        // The mail intent is started for a result, which lets the test feed a result back with
        // receiveResult.
        IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        Intent mail = started.intent;
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("someone@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("AlcolTest report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The report is attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", mail.getType());
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment URI points at a local file whose text starts with the report heading.
        assertTrue(new String(Files.readAllBytes(new File(attachment.getPath()).toPath())).startsWith("AlcolTest report"));
        assertEquals("Chooser open", text("email-state"));

        // Returning RESULT_OK for the same intent runs the screen's handling for the mail app's
        // return.
        shadowOf(activity()).receiveResult(mail, Activity.RESULT_OK, null);
        idle();
        assertEquals("Mail app returned", text("email-state"));

        // an attachment from the server is downloaded first
        int port = LocalServer.start(new File("src/test/server"));
        try {
            RFWidget widget = LoadView.getCurrentSandbox().findWidgetById("mail");
            widget.setProperty("file-attachment", "http://localhost:" + port + "/forms/report.txt");
            // The widget is executed with itself as source; the next intent's attachment is the
            // downloaded copy of the server file.
            widget.execute(widget);
            attachment = shadowOf(activity()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("AlcolTest report from the server\n", new String(Files.readAllBytes(new File(attachment.getPath()).toPath())));
        }
        finally {
            LocalServer.stop();
        }
    }

    @Test
    public void mediaPickerPublishesThePickedPhoto() throws Exception
    {
        // Registers AppStart.Gallery under the media authority; its files list backs the content
        // URIs built below.
        Robolectric.setupContentProvider(AppStart.Gallery.class, "media");
        File photo = File.createTempFile("photo", ".png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", photo);
        // The photo is appended, so its index is size minus one, and that index is the last
        // segment of the content URI.
        AppStart.Gallery.files.add(photo.getAbsolutePath());

        tap("pick");
        Intent request = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        assertEquals("image/*", request.getType());
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + (AppStart.Gallery.files.size() - 1))));
        idle();
        assertEquals("photo 40x30 file://" + photo.getAbsolutePath(), text("photo"));
        assertEquals("Picker closed", text("picker-state"));

        tap("pick");
        request = shadowOf(activity()).getNextStartedActivityForResult().intent;
        // A cancelled result leaves the picker reporting the cancel in the photo label.
        shadowOf(activity()).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Pick cancelled", text("photo"));
    }

    @Test
    public void mediaPickerTakesAPhotoThatHasNoGalleryPath() throws Exception
    {
        File photo = File.createTempFile("photo", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        tap("pick");
        Intent request = shadowOf(activity()).getNextStartedActivityForResult().intent;
        // Without the gallery provider, a file URI still gives a readable bitmap, so the width is
        // published while media-path stays null.
        shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
        RFWidget picker = forms.findWidgetById("picker");
        assertEquals("40", picker.getProperty("returned-photo-width"));
        assertNull(picker.getProperty("media-path"));
    }

    @Test
    public void timersFireOnceOrRepeatedlyUntilStopped() throws Exception
    {
        // At load the tick timer is not enabled, so after 1.2 s the label is unchanged.
        sleep(1200);
        assertEquals("Ticks:", text("ticks"));          // not enabled

        tap("tick-start");
        sleep(2600);
        // After 2.6 s of running, the label holds at least two stars.
        assertTrue(text("ticks"), text("ticks").startsWith("Ticks:**"));
        tap("tick-stop");
        // The text is taken right after stop; no change during the next 1.5 s shows that no tick
        // fired after stop.
        String ticks = text("ticks");
        sleep(1500);
        assertEquals(ticks, text("ticks"));
        // more than two of its intervals since the page loaded, the one-shot timer fired once
        assertEquals("One-shot timer: fired", text("once-state"));
    }

    @Test
    public void timersTakeNewSettingsAndCancelledOneShotsLeaveNothingPending() throws Exception
    {
        // the one-shot scheduled at load, restarted and then disabled before it fires
        RFTimerWidget once = (RFTimerWidget)forms.findWidgetById("once");
        // The refresh count includes the one-shot scheduled at load; ending one below it shows
        // that the start did not leave an extra pending fire and that disabling removed the one
        // that was there.
        int pending = once.getLoadView().getActionRefreshCount();
        once.applyFunction("start", null);
        once.setProperty("enabled", "NO");
        assertEquals(pending - 1, once.getLoadView().getActionRefreshCount());

        // a new interval alone reschedules a running timer
        RFWidget tick = forms.findWidgetById("tick");
        tick.setProperty("enabled", "YES");
        tick.setProperty("interval-in-seconds", "0.2");
        // With a 0.2 s interval, 700 ms leaves room for at least two ticks.
        sleep(700);
        assertTrue(text("ticks"), text("ticks").startsWith("Ticks:**"));
    }

    @Test
    public void hintlessAndProtectedInputsKeepToTheirKind()
    {
        tap("go-cities");
        RFWidget city = LoadView.getCurrentSandbox().findWidgetById("city");
        assertNull(city.getProperty("placeholder-text"));
        city.setProperty("protected", "YES");
        // Setting protected on a text input gives the text class with the password variation; the
        // masks drop any flag bits.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText)view("city")).getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
    }

    @Test
    public void selectorMadeWithASelectedItemShowsIt() throws Exception
    {
        tap("go-cities");
        RFPropertiesImpl params = new RFPropertiesImpl();
        // Parameters for create_widget: a Selector with the id shape, two items, and Square
        // already selected, which is position 1.
        for (String[] p : new String[][] { { "widget", "Selector" }, { "id", "shape" }, { "item-text", "Round,Square" }, { "selected-item-text", "Square" } })
            params.setStringProperty(p[0], p[1]);
        LoadView.getCurrentSandbox().findWidgetById("cities").applyFunction("create_widget", params);
        assertEquals(1, ((Spinner)view("shape")).getSelectedItemPosition());
    }
}
