package com.obvotix.util;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotix.AppTestRunner;
import com.obvotix.OutsideStartRun;
import com.obvotix.ha.HaDevice;
import com.obvotix.incontrol.ha.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DeviceWidgetProviderTest extends OutsideStartRun {

	@Test
	public void savedWidgetShowsAndTogglesItsDevice() throws Exception {
		setDirectConnect("127.0.0.1", PASSWORD);
		Context context = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int id = widgets.createWidget(DeviceWidgetProvider.class, R.layout.widget_device);
		Settings.saveDeviceWidget(context, id, "112", "Kitchen Lights", HaDevice.DeviceType.DimmerSwitch.ordinal());
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, DeviceWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
		View widget = widgets.getViewFor(id);
		assertEquals("Kitchen Lights", ((TextView) widget.findViewById(R.id.sdDeviceName)).getText().toString());
		assertEquals("off", ((TextView) widget.findViewById(R.id.sdDeviceStatus)).getText().toString());
		assertEquals(R.drawable.icon_list_dimmer_off, shadowOf(((ImageView) widget.findViewById(R.id.sdIcon)).getDrawable()).getCreatedFromResId());
		widget.performClick();
		assertTrue(runWidgetService().getBooleanExtra(WidgetService.EXTRA_IS_DEVICE_TOGGLE_ID, false));
		assertTrue(heard("togglePower {\"deviceId\":\"112\"}"));
		assertTrue(until(() -> toasts().contains("Device toggled")));
	}
}
