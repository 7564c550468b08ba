/*
 * Runs the main screen against Robolectric's Bluetooth shadows and checks what it does outwardly.
 * That covers the service it starts and binds, the quick-help dialog and the choice it stores, and
 * the Bluetooth toggle with its progress bar. It also covers the enable request, the device
 * picker, the connection text and light, and the screens and store page its buttons open. Adapter
 * changes are made on the shadow and then announced by broadcast. Every screen comes from start(),
 * which follows setup with Client.idle().
 */
package com.solnoren.fjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.UUID;

/** The main screen with MyService running as the app runs it; the test plays the system's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class RadioBtControllerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private BluetoothSocket socket;

	@Before
	public void setUp() throws IOException {
		// The service runs before any screen is built; device and socket are the peer and link
		// that the connection test blocks, feeds and closes.
		device = Client.robot();
		adapter = BluetoothAdapter.getDefaultAdapter();
		socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		Client.runService();
	}

	private RadioBtControllerActivity start() {
		// setup() takes the activity through create, start and resume.
		RadioBtControllerActivity activity = Robolectric.buildActivity(RadioBtControllerActivity.class).setup().get();
		Client.idle();
		return activity;
	}

	private void adapterBroadcast(int state) {
		// The intent carries no EXTRA_STATE, so the shadow state is set first for any receiver
		// that reads it from the adapter.
		shadowOf(adapter).setState(state);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		Client.idle();
	}

	private static int shownImage(Activity activity) {
		// getCreatedFromResId gives the resource the drawable was loaded from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(R.id.imvLight)).getDrawable()).getCreatedFromResId();
	}

	private static String connectText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvConnect)).getText().toString();
	}

	@Test
	public void startBindsServiceShowsQuickHelpAndToggleFollowsAdapter() {
		RadioBtControllerActivity activity = start();
		// MyService must have been started, not only bound.
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		// Quick help shows on the first start because no skip choice is stored yet.
		assertTrue(shadowOf(help).getMessage().toString().contains("Welcome to fJoy"));
		assertTrue(((ThreeStatesToggleButton) activity.findViewById(R.id.tbBtOn)).getStateOn());
		// The screen is registered with the service: the adapter's state reaches it.
		adapterBroadcast(BluetoothAdapter.STATE_TURNING_OFF);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progBarBluetooth).getVisibility());

		shadowOf(adapter).setEnabled(false);
		// A screen built while the adapter is off starts with the toggle off.
		assertTrue(((ThreeStatesToggleButton) start().findViewById(R.id.tbBtOn)).getStateOff());
	}

	@Test
	public void quickHelpDontShowKeepsItAwayAndOkBringsItBack() {
		start();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Client.idle();
		// The positive button stores "1.0checked" under skipMessage, and the next start shows no
		// new dialog: the latest one is still the first.
		assertEquals("1.0checked", prefs.getString("skipMessage", null));
		start();
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the preferences drops the stored choice, so help shows again.
		prefs.edit().clear().commit();
		start();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Client.idle();
		// The negative button stores "NOT checked", which does not stop the dialog: the next start
		// shows a fresh one.
		assertEquals("NOT checked", prefs.getString("skipMessage", null));
		start();
		assertNotSame(second, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void toggleTurnsAdapterAndStateBroadcastSetsItWithToast() {
		RadioBtControllerActivity activity = start();
		ThreeStatesToggleButton toggle = (ThreeStatesToggleButton) activity.findViewById(R.id.tbBtOn);
		toggle.performClick();
		// With the adapter on, a click disables it at once on the shadow, but the toggle stays in
		// its turning state until the broadcast arrives.
		assertTrue(!adapter.isEnabled() && toggle.getStateTurning());
		adapterBroadcast(BluetoothAdapter.STATE_OFF);
		assertTrue(toggle.getStateOff());
		// The STATE_OFF broadcast settles the toggle, shows a toast and hides the progress bar.
		assertEquals("Bluetooth disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progBarBluetooth).getVisibility());

		toggle.performClick();
		// The second click enables the adapter, and the toggle again waits in turning until
		// STATE_ON.
		assertTrue(adapter.isEnabled() && toggle.getStateTurning());
		adapterBroadcast(BluetoothAdapter.STATE_ON);
		assertTrue(toggle.getStateOn());
		assertEquals("Bluetooth enabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectWithAdapterOffAsksToEnableThenOpensPicker() {
		shadowOf(adapter).setEnabled(false);
		RadioBtControllerActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.btBluetooth).performClick();
		Intent enable = shadow.getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadow.receiveResult(enable, Activity.RESULT_CANCELED, null);
		// After a cancelled request nothing else starts, so no picker opens.
		assertNull(shadow.getNextStartedActivity());

		activity.findViewById(R.id.btBluetooth).performClick();
		enable = shadow.getNextStartedActivity();
		shadow.receiveResult(enable, Activity.RESULT_OK, null);
		// The shadow adapter is still disabled here, so the picker opens on RESULT_OK alone.
		assertEquals("android.bluetooth.devicepicker.action.LAUNCH", shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void connectWithAdapterOnOpensPickerAtOnce() {
		RadioBtControllerActivity activity = start();
		activity.findViewById(R.id.btBluetooth).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.bluetooth.devicepicker.action.LAUNCH", picker.getAction());
		// With false as the default, this passes only if the extra was set to true.
		assertTrue(picker.getBooleanExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false));
	}

	@Test
	public void connectionReportsSetTextAndLight() throws IOException {
		RadioBtControllerActivity activity = start();
		// Holding connect open makes the connecting text and spinner observable before the result.
		shadowOf(socket).blockConnect();
		Client.pick(device);
		Client.idle();
		assertEquals("connecting Robot...", connectText(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		shadowOf(socket).unblockConnect();
		// The text is polled with waitUntil rather than read once after idle().
		Client.waitUntil(() -> connectText(activity).equals("connected to Robot"));
		assertEquals(R.drawable.main_light_green, shownImage(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());

		// Closing the stream that feeds the socket ends the link, which the screen reports as lost
		// with a red light.
		shadowOf(socket).getInputStreamFeeder().close();
		Client.waitUntil(() -> connectText(activity).equals("connection lost"));
		assertEquals(R.drawable.main_light_red, shownImage(activity));

		socket.close();
		// With the socket closed, a new pick of the same device fails and shows unable to connect.
		Client.pick(device);
		Client.waitUntil(() -> connectText(activity).equals("unable to connect"));
		assertEquals(R.drawable.main_light_red, shownImage(activity));
	}

	@Test
	public void connectPanelSlidesOpenAndShut() {
		RadioBtControllerActivity activity = start();
		View panel = activity.findViewById(R.id.layoutConnect);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		activity.findViewById(R.id.btConnect).performClick();
		// Idling one second lets the slide finish before visibility is read.
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.findViewById(R.id.btConnect).performClick();
		shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void galleryItemsStartThePads() {
		RadioBtControllerActivity activity = start();
		Gallery gallery = (Gallery) activity.findViewById(R.id.gallery1);
		Class<?>[] pads = {SimplePadActivity.class, UniversalPadActivity.class, SteeringPadActivity.class,
				FlightPadActivity.class};
		for (int i = 0; i < pads.length; i++) {
			// Gallery positions 0 to 3 must open the four pads in this order.
			gallery.performItemClick(null, i, i);
			assertEquals(pads[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void helpOpensHelpActivityWithItsPage() {
		RadioBtControllerActivity activity = start();
		activity.findViewById(R.id.btHelp).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		WebView web = (WebView) page.findViewById(R.id.help_web_view);
		// The help page is loaded from the app's assets.
		assertEquals("file:///android_asset/main_help.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void rateOpensTheStorePage() {
		RadioBtControllerActivity activity = start();
		activity.findViewById(R.id.btGooglePlay).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.solnoren.fjoy"), rate.getData());
	}

	@Test
	public void menuSettingsOpensPreferencesAndExitStopsServiceAndCloses() {
		RadioBtControllerActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		// Exit unbinds exactly one service connection, stops MyService and finishes the screen.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void orientationFollowsThePreference() {
		// The screen is landscape with nothing stored, and a new screen turns reverse landscape
		// once the preference is set true.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start().getRequestedOrientation());
		prefs.edit().putBoolean(Preferences.PREF_ORIENTATION, true).commit();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, start().getRequestedOrientation());
	}
}
