// Stand-in for the home controller (the server the app commands over a WebSocket): plain state and
// logic, no networking. It loads rooms, devices, scenes and irrigation schedules from a data file
// (stubs/home.json) and computes every reply from its own current state.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeController {
	private final String password;
	private final String serverVersion;
	private final JSONArray rooms;
	private final JSONArray devices;
	private final JSONArray scenes;
	private final JSONArray schedules;
	private final List<String> received = new ArrayList<>();
	private final List<String> includedIds = new ArrayList<>();
	private int snapshots;

	/** A command that cannot be carried out; its message goes back as the serverMessage. */
	private static class Refusal extends RuntimeException {
		Refusal(String message) {
			super(message);
		}
	}

	public HomeController(String dataJson, String password) {
		this.password = password;
		try {
			JSONObject data = new JSONObject(dataJson);
			serverVersion = data.getString("serverVersion");
			rooms = data.getJSONArray("rooms");
			devices = data.getJSONArray("devices");
			scenes = data.getJSONArray("scenes");
			schedules = data.getJSONArray("irrigationSchedules");
			for (int i = 0; i < devices.length(); i++)
				if (!devices.getJSONObject(i).has("lastLevelUpdate"))
					devices.getJSONObject(i).put("lastLevelUpdate", now());
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad home controller data: " + e.getMessage(), e);
		}
	}

	public synchronized List<String> received() {
		return new ArrayList<>(received);
	}

	public synchronized List<JSONObject> handle(JSONObject command) {
		String type = command.optString("commandType");
		JSONObject data = command.optJSONObject("commandData");
		if (data == null)
			data = new JSONObject();
		received.add(type + " " + data);
		System.out.println("[home-controller] " + type + " " + data);
		List<JSONObject> out = new ArrayList<>();
		try {
			if (!password.equals(command.optString("password"))) {
				out.add(message("The password is wrong: the home controller carried out nothing."));
				return out;
			}
			switch (type) {
				case "getDevices": {
					JSONArray list = new JSONArray();
					for (int i = 0; i < devices.length(); i++)
						list.put(devices.getJSONObject(i));
					out.add(reply("devices", new JSONObject().put("devices", list)));
					break;
				}
				case "getScenes": {
					JSONArray list = new JSONArray();
					for (int i = 0; i < scenes.length(); i++) {
						JSONObject s = scenes.getJSONObject(i);
						list.put(new JSONObject().put("sceneId", s.getString("sceneId")).put("sceneName", s.getString("sceneName")));
					}
					out.add(reply("scenes", new JSONObject().put("scenes", list)));
					break;
				}
				case "getRooms":
					out.add(reply("rooms", new JSONObject().put("rooms", new JSONArray(rooms.toString()))));
					break;
				case "getserverversion":
					out.add(reply("serverVersion", new JSONObject().put("serverVersion", serverVersion)));
					break;
				case "setLevel":
					out.add(deviceReply(setLevel(device(data), data.getInt("level"))));
					break;
				case "setPower":
					out.add(deviceReply(setLevel(device(data), data.getBoolean("powered") ? 255 : 0)));
					break;
				case "togglePower": {
					JSONObject d = device(data);
					out.add(deviceReply(setLevel(d, d.getInt("level") > 0 ? 0 : 255)));
					break;
				}
				case "setName": {
					JSONObject d = device(data);
					String name = data.getString("name").trim();
					if (name.isEmpty())
						throw new Refusal("A device name cannot be empty.");
					d.put("name", name);
					out.add(deviceReply(d));
					break;
				}
				case "setTimer": {
					JSONObject d = switchable(device(data));
					int hours = data.getInt("hours");
					int minutes = data.getInt("minutes");
					d.put("timer", new JSONObject().put("powered", data.getBoolean("powered"))
							.put("hours", hours).put("minutes", minutes));
					out.add(deviceReply(d));
					break;
				}
				case "setSetPoint": {
					JSONObject d = thermostat(device(data));
					String pointName = data.getString("setPointName");
					JSONObject point = null;
					JSONArray points = d.getJSONArray("thermostatSetPoints");
					for (int i = 0; i < points.length(); i++)
						if (points.getJSONObject(i).getString("pointName").equalsIgnoreCase(pointName))
							point = points.getJSONObject(i);
					if (point == null)
						throw new Refusal(d.getString("name") + " has no set point named " + pointName + ".");
					point.put("temperature", data.getInt("level"));
					out.add(deviceReply(d));
					break;
				}
				case "setThermoFanMode": {
					JSONObject d = thermostat(device(data));
					String mode = data.getString("fanMode");
					if (mode.equalsIgnoreCase("Auto") || mode.equals("0"))
						d.put("thermostatFanMode", "0");
					else if (mode.equalsIgnoreCase("On") || mode.equals("1"))
						d.put("thermostatFanMode", "1");
					else
						throw new Refusal("Unknown fan mode " + mode + ".");
					out.add(deviceReply(d));
					break;
				}
				case "setThermoSystemMode": {
					JSONObject d = thermostat(device(data));
					int mode = data.getInt("systemMode");
					if (mode < 0 || mode > 13)
						throw new Refusal("Unknown system mode " + mode + ".");
					d.put("thermostatSystemMode", String.valueOf(mode));
					out.add(deviceReply(d));
					break;
				}
				case "activateScene": {
					JSONObject scene = find(scenes, "sceneId", data.getString("sceneId"));
					if (scene == null)
						throw new Refusal("There is no scene with id " + data.getString("sceneId") + ".");
					JSONArray sets = scene.getJSONArray("sets");
					// One "device" reply per device: the app caches any list of more than one
					// device as the whole device list.
					for (int i = 0; i < sets.length(); i++) {
						JSONObject set = sets.getJSONObject(i);
						out.add(deviceReply(setLevel(device(set), set.getInt("level"))));
					}
					break;
				}
				case "getCameraSnapShot": {
					JSONObject d = device(data);
					if (d.getInt("deviceType") != 13)
						throw new Refusal(d.getString("name") + " is not a camera.");
					out.add(reply("ipCamSnapShot", new JSONObject().put("deviceId", d.getString("deviceId"))
							.put("imageB64", snapshot(d.getString("name")))));
					break;
				}
				case "getIrrigationControllerData": {
					JSONObject d = irrigation(device(data));
					JSONArray list = new JSONArray();
					for (int i = 0; i < schedules.length(); i++)
						if (schedules.getJSONObject(i).getString("deviceId").equals(d.getString("deviceId")))
							list.put(new JSONObject(schedules.getJSONObject(i).toString()));
					out.add(reply("irrigationData", new JSONObject().put("deviceId", d.getString("deviceId"))
							.put("irrigationData", new JSONObject().put("irrigationSchedule", list))));
					break;
				}
				case "runirrigationschedule": {
					JSONObject d = irrigation(device(data));
					JSONObject s = find(schedules, "scheduleId", data.getString("scheduleId"));
					if (s == null || !s.getString("deviceId").equals(d.getString("deviceId")))
						throw new Refusal(d.getString("name") + " has no schedule " + data.getString("scheduleId") + ".");
					d.put("runningScheduleId", s.getString("scheduleId"));
					d.put("level", 255).put("lastLevelUpdate", now());
					out.add(deviceReply(d));
					break;
				}
				case "zwaveinclude": {
					int id = 0;
					for (int i = 0; i < devices.length(); i++)
						id = Math.max(id, Integer.parseInt(devices.getJSONObject(i).getString("deviceId")));
					JSONObject d = new JSONObject().put("deviceId", String.valueOf(id + 1)).put("name", "New Z-Wave device")
							.put("deviceType", 0).put("roomId", "").put("level", 0).put("lastLevelUpdate", now());
					devices.put(d);
					includedIds.add(d.getString("deviceId"));
					out.add(reply("zwaveIncludeStarted", new JSONObject().put("success", true)));
					out.add(reply("zwaveIncludeFoundNode", new JSONObject().put("deviceId", d.getString("deviceId"))));
					out.add(reply("zwaveIncludeFinished", new JSONObject().put("success", true)));
					out.add(deviceReply(d));
					break;
				}
				case "zwaveexclude": {
					out.add(reply("zwaveExcludeStarted", new JSONObject().put("success", true)));
					boolean removed = !includedIds.isEmpty();
					if (removed) {
						String id = includedIds.remove(includedIds.size() - 1);
						for (int i = devices.length() - 1; i >= 0; i--)
							if (devices.getJSONObject(i).getString("deviceId").equals(id))
								devices.remove(i);
					}
					out.add(reply("zwaveRemoveFinished", new JSONObject().put("success", removed)));
					break;
				}
				case "cancelZwaveCommand":
					break;
				case "recordGeofences":
				case "geoEvent":
					// Recorded in received().
					break;
				default:
					throw new Refusal("The home controller does not know the command " + type + ".");
			}
		} catch (Refusal e) {
			out.add(message(e.getMessage()));
		} catch (JSONException e) {
			out.add(message("The home controller could not read " + type + ": " + e.getMessage()));
		}
		return out;
	}

	/** Dimmers take 1..99; other switchable devices are either 0 (off/unlocked/closed) or 255. */
	private JSONObject setLevel(JSONObject d, int level) throws JSONException {
		switchable(d);
		int newLevel = level <= 0 ? 0 : d.getInt("deviceType") == 1 ? Math.min(level, 99) : 255;
		d.put("level", newLevel).put("lastLevelUpdate", now());
		return d;
	}

	private JSONObject switchable(JSONObject d) throws JSONException {
		switch (d.getInt("deviceType")) {
			case 3: case 6: case 8: case 11: case 13: case 14: case 25:
				throw new Refusal(d.getString("name") + " cannot be switched.");
			default:
				return d;
		}
	}

	private JSONObject thermostat(JSONObject d) throws JSONException {
		if (d.getInt("deviceType") != 3)
			throw new Refusal(d.getString("name") + " is not a thermostat.");
		return d;
	}

	private JSONObject irrigation(JSONObject d) throws JSONException {
		if (d.getInt("deviceType") != 25)
			throw new Refusal(d.getString("name") + " is not an irrigation controller.");
		return d;
	}

	private JSONObject device(JSONObject data) throws JSONException {
		JSONObject d = find(devices, "deviceId", data.getString("deviceId"));
		if (d == null)
			throw new Refusal("There is no device with id " + data.getString("deviceId") + ".");
		return d;
	}

	private static JSONObject find(JSONArray list, String key, String id) throws JSONException {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString(key).equals(id))
				return list.getJSONObject(i);
		return null;
	}

	/** A 64x48 PNG drawn now: colour from the clock, a bar that moves with each snapshot. */
	private String snapshot(String name) {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((System.currentTimeMillis() % 60000) / 60000f, 0.5f, 0.9f));
		g.fillRect(0, 0, 64, 48);
		g.setColor(new Color(name.hashCode() & 0x7f7f7f));
		g.fillRect((snapshots++ * 8) % 56, 16, 8, 16);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new Refusal("The camera snapshot failed: " + e.getMessage());
		}
		return Base64.getEncoder().encodeToString(png.toByteArray());
	}

	private JSONObject deviceReply(JSONObject d) throws JSONException {
		return reply("device", new JSONObject().put("devices", new JSONArray().put(d)));
	}

	private static JSONObject reply(String commandType, JSONObject commandData) throws JSONException {
		return new JSONObject().put("commandType", commandType).put("commandData", commandData);
	}

	private static JSONObject message(String serverMessage) {
		try {
			return new JSONObject().put("commandType", "error").put("serverMessage", serverMessage);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}
}
