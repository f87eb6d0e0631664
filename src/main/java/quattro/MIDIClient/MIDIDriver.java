/*
 * Runs as an Android bound service that watches the platform MIDI manager and exposes the
 * connections it tracks through the MidiTransport interface. On creation it builds its
 * collections, registers a device callback and asks the manager to open every device already
 * present, with the results delivered to a DeviceOpenedListener on the main thread. The listing
 * and lookup methods walk the sets of MidiConnection held as values in inputPorts and outputPorts.
 * Received data is sent out as a local broadcast. On destruction it stops callbacks, then closes
 * every port and device wrapper.
 */
package quattro.MIDIClient;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import midi.DeviceCallback;
import app.midi.DeviceOpenedListener;
import app.midi.DriverBinder;
import app.midi.MidiDeviceWrapper;
import app.midi.MidiTransport;
import app.midi.MidiConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.M)
public class MIDIDriver
  extends Service
  implements MidiTransport
{
  public static final int STATUS_OK = 0;
  /**
   * Each value is a Set of MidiConnection; every reader skips null sets and null members and
   * ignores the keys. Both maps stay null until onCreate.
   */
  public HashMap inputPorts;
  public HashMap outputPorts;
  public final DeviceCallback deviceCallback = new DeviceCallback(this);
  /**
   * Holds MidiDeviceWrapper items whose device is closed and then dropped in onDestroy.
   */
  public HashSet openDevices = null;
  public final DeviceOpenedListener openListener = new DeviceOpenedListener(this);
  public MidiManager midiManager = null;
  public final DriverBinder binder = new DriverBinder(this);
  
  // Broadcasts received MIDI data; the timestamp is converted from nanoseconds to milliseconds.
  public static void sendInputData(MIDIDriver midiDriver, String uid, byte[] data, long timestamp)
  {
    // Integer division truncates: 1,999,999 ns gives 1 ms, and 1,500,000,000 ns gives 1500.
    long msec = timestamp / 1000000L;
    Intent intent = new Intent("MIDIServer.INPUT");
    intent.putExtra("uid", uid);
    intent.putExtra("data", data);
    intent.putExtra("msec", msec);
    // The broadcast only reaches receivers registered with LocalBroadcastManager in this process.
    LocalBroadcastManager.getInstance(midiDriver).sendBroadcast(intent);
  }
  
  @Override
  public final MidiConnection createConnection(HashMap props)
  {
    // A props map without this key makes toString throw NullPointerException. The method returns
    // an existing input connection and never creates one.
    String uid = props.get("MIDIEndpointUIDKey").toString();
    for (Object value : inputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      for (Object item : midiConnections)
      {
        MidiConnection port = (MidiConnection)item;
        if (port == null) {
          continue;
        }
        HashMap portProps = port.getProperties();
        // Returns the first matching connection in HashMap iteration order, so if two connections
        // share a uid, which one wins is unspecified. A connection whose properties lack the key
        // never matches.
        if (uid.equals(portProps.get("MIDIEndpointUIDKey"))) {
          return port;
        }
      }
    }
    return null;
  }
  
  @Override
  public final synchronized ArrayList getInputs()
  {
    // Flattens every input set into one list with one properties map per connection. Connections
    // in more than one set appear more than once.
    ArrayList properties = new ArrayList();
    for (Object value : inputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      for (Object item : midiConnections)
      {
        MidiConnection port = (MidiConnection)item;
        if (port == null) {
          continue;
        }
        properties.add(port.getProperties());
      }
    }
    return properties;
  }
  
  @Override
  public final synchronized ArrayList getOutputs()
  {
    ArrayList properties = new ArrayList();
    for (Object value : outputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      for (Object item : midiConnections)
      {
        MidiConnection port = (MidiConnection)item;
        if (port == null) {
          continue;
        }
        properties.add(port.getProperties());
      }
    }
    return properties;
  }
  
  @Override
  public final HashSet getDevices()
  {
    // Collecting into a HashSet collapses a connection held in several output sets into one entry.
    HashSet devices = new HashSet();
    for (Object value : outputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      devices.addAll(midiConnections);
    }
    return devices;
  }
  
  @Override
  public final MidiConnection findConnection(HashMap props)
  {
    // Same search as createConnection, but over outputPorts.
    String uid = props.get("MIDIEndpointUIDKey").toString();
    for (Object value : outputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      for (Object item : midiConnections)
      {
        MidiConnection port = (MidiConnection)item;
        if (port == null) {
          continue;
        }
        HashMap portProps = port.getProperties();
        if (uid.equals(portProps.get("MIDIEndpointUIDKey"))) {
          return port;
        }
      }
    }
    return null;
  }
  
  @Override
  public final HashSet getConnections()
  {
    // Gathers the input-side connections the same way getDevices gathers the output side.
    HashSet connections = new HashSet();
    for (Object value : inputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      connections.addAll(midiConnections);
    }
    return connections;
  }
  
  public final void openDevice(MidiDeviceInfo deviceInfo)
  {
    int type = deviceInfo.getType();
    // Bluetooth devices are opened through the BluetoothDevice stored in the info's properties.
    // Either call opens the device asynchronously and reports to openListener on the main looper.
    if (type == MidiDeviceInfo.TYPE_BLUETOOTH)
    {
      Bundle properties = deviceInfo.getProperties();
      BluetoothDevice device = (BluetoothDevice) properties.get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
      midiManager.openBluetoothDevice(device, openListener, new Handler(Looper.getMainLooper()));
    }
    else {
      midiManager.openDevice(deviceInfo, openListener, new Handler(Looper.getMainLooper()));
    }
  }
  
  @Override
  public final void start()
  {
    
  }
  
  @Override
  public final void stop()
  {
    
  }
  
  @Override
  public final IBinder onBind(Intent intent)
  {
    // Every client gets the same binder instance.
    return binder;
  }
  
  @Override
  public final void onCreate()
  {
    midiManager = (MidiManager)getSystemService(MIDI_SERVICE);
    // The collections must exist before the callback is registered, because callbacks may read
    // them.
    openDevices = new HashSet();
    outputPorts = new HashMap();
    inputPorts = new HashMap();
    // Registering before enumerating means a device attached between this line and getDevices is
    // still reported to the callback.
    midiManager.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
    MidiDeviceInfo[] deviceInfos = midiManager.getDevices();
    for (int i=0; i<deviceInfos.length; i++) {
      openDevice(deviceInfos[i]);
    }
  }
  
  @Override
  public final void onDestroy()
  {
    // Unregistering first stops new device events from arriving while ports are being closed.
    midiManager.unregisterDeviceCallback(deviceCallback);
    for (Object value : outputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      for (Object item : midiConnections)
      {
        MidiConnection port = (MidiConnection)item;
        if (port != null) {
          port.close();
        }
      }
    }
    outputPorts.clear();
    for (Object value : inputPorts.values())
    {
      Set midiConnections = (Set)value;
      if (midiConnections == null) {
        continue;
      }
      for (Object item : midiConnections)
      {
        MidiConnection port = (MidiConnection)item;
        if (port != null) {
          port.close();
        }
      }
    }
    inputPorts.clear();
    for (Object item : openDevices)
    {
      MidiDeviceWrapper wrapper = (MidiDeviceWrapper)item;
      try {
        // A failing close is ignored so that the remaining wrappers are still closed before the
        // set is cleared.
        wrapper.device.close();
      } catch (IOException e) {}
    }
    openDevices.clear();
  }
}
