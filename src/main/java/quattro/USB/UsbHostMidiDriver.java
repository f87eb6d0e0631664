/*
 * Runs as an Android service that finds attached USB devices with Audio-class MIDI-streaming
 * interfaces and turns each of their bulk endpoints into one MIDI connection per cable. start()
 * walks the system device list and either requests permission or calls addDevice, which opens a
 * connection, claims the interface, fills the per-device maps and broadcasts MIDIServer.ADD.
 * removeDevice and stop undo this through releaseDevice, which halts each port's worker thread and
 * closes the connection before the removal broadcasts go out. The three maps are shared state
 * guarded by this object's monitor and exist only between onCreate and onDestroy. The
 * MidiTransport methods read them to list ports and find ports by MIDIEndpointUIDKey.
 */
package quattro.USB;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.events.MultiReceiver;

import midiin.UsbInputPort;

import app.midi.MidiTransport;
import app.midi.MidiConnection;

import midiout.MidiPort;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.usb.MidiServiceBinder;
import app.usb.MidiEndpoint;
import app.usb.MidiStreamParser;
import app.usb.UsbBulkInputThread;
import app.usb.UsbOutputThread;

public class UsbHostMidiDriver extends Service implements MidiTransport
{
  /**
   * Unregistered in onDestroy, and unregisterReceiver throws if it is not registered at that
   * point.
   */
  public final MultiReceiver                      eventReceiver     = new MultiReceiver(5, this);

  public HashMap<UsbDevice, UsbDeviceConnection>  connections       = null; // USB device -> open connection
  /**
   * Each MidiEndpoint here wraps a UsbInputPort that all cables of one endpoint share, and
   * releaseDevice stops that port's input thread.
   */
  public HashMap<UsbDevice, Set<MidiConnection>>  inputs            = null; // USB device -> bulk IN endpoint ports
  /**
   * Each MidiStreamParser here wraps a MidiPort that all cables of one endpoint share, and
   * releaseDevice stops that port's output thread.
   */
  public HashMap<UsbDevice, Set<MidiConnection>>  outputs           = null; // USB device -> bulk OUT endpoint ports

  /**
   * start and stop do nothing while this is false.
   */
  public boolean                                  started           = false;

  /**
   * Returned by onBind to every client that binds.
   */
  public final MidiServiceBinder                  binder            = new MidiServiceBinder(this);

  /**
   * Keeps only the bulk endpoints in the given direction, in index order, and drops interrupt and
   * isochronous ones. When none match, the list is empty rather than null.
   */
  public static ArrayList<UsbEndpoint> getBulkEndpoints(UsbInterface intf, int direction)
  {
    ArrayList<UsbEndpoint> result = new ArrayList<UsbEndpoint>();
    for (int i = 0, c = intf.getEndpointCount(); i < c; i++)
    {
      final UsbEndpoint ep = intf.getEndpoint(i);
      if ((ep.getDirection() == direction) && (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)) result.add(ep);
    }
    return result;
  }

  /**
   * Joins the fields with colons in this order: vendor, product, interface id, bulk endpoint
   * index, endpoint type, direction, cable. For example, cable 2 of the first bulk IN endpoint on
   * interface 1 of a device with vendor 10 and product 20 gives 10:20:1:0:2:128:2, because the
   * bulk type is 2 and the IN direction is 128. The cable number keeps UIDs distinct within one
   * endpoint.
   */
  public static String buildPortUid(UsbDevice dev, UsbInterface intf, UsbEndpoint ep, int bulkEndpointIndex, int portNumber)
  {
    return((new StringBuilder(String.valueOf(dev.getVendorId()))).append(":").append(dev.getProductId()).append(":")
        .append(intf.getId()).append(":").append(bulkEndpointIndex).append(":").append(ep.getType()).append(":")
        .append(ep.getDirection()).append(":").append(portNumber).toString());
  }

  /**
   * Takes the cable count from the class-specific MIDI-streaming endpoint descriptor that follows
   * the endpoint's own descriptor in the raw descriptors: its byte 3 (bNumEmbMIDIJack), which is
   * byte 12 counted from a 9-byte audio endpoint descriptor. The count is clamped to 1 through 16,
   * and an endpoint without that descriptor gets 1, so every endpoint gets at least one port.
   */
  public static int getCableCount(UsbDeviceConnection conn, UsbEndpoint endpoint)
  {
    final byte[] desc = conn.getRawDescriptors();
    for (int i = 0; desc != null && i + 2 < desc.length && desc[i] > 0; i += desc[i] & 0xff)
    {
      final int next = i + (desc[i] & 0xff);
      // bDescriptorType 5 is ENDPOINT and 0x25 is CS_ENDPOINT.
      if (desc[i + 1] == 5 && (desc[i + 2] & 0xff) == endpoint.getAddress() && next + 3 < desc.length
          && desc[next + 1] == 0x25) return Math.min(16, Math.max(1, desc[next + 3]));
    }
    return(1);
  }

  // *************************************************************************************************
  // Implementations of MidiTransport methods
  // *************************************************************************************************

  @Override
  public final ArrayList<HashMap<String, Object>> getInputs()
  {
    // Collects, under this object's lock, the property maps of ports built from bulk OUT
    // endpoints, which live in the outputs map. Null sets and null entries are skipped.
    ArrayList<HashMap<String, Object>> ins = new ArrayList<HashMap<String, Object>>();
    synchronized (this)
    {
      for (Set<MidiConnection> conns : outputs.values())
      {
        if (conns == null) continue;
        for (MidiConnection conn : conns)
        {
          if (conn == null) continue;
          ins.add(conn.getProperties());
        }
      }
      return(ins);
    }
  }

  @Override
  public final ArrayList<HashMap<String, Object>> getOutputs()
  {
    // Mirror of getInputs: it lists the ports built from bulk IN endpoints, which live in the
    // inputs map.
    ArrayList<HashMap<String, Object>> outs = new ArrayList<HashMap<String, Object>>();
    synchronized (this)
    {
      for (Set<MidiConnection> conns : inputs.values())
      {
        if (conns == null) continue;
        for (MidiConnection conn : conns)
        {
          if (conn == null) continue;
          outs.add(conn.getProperties());
        }
      }
      return(outs);
    }
  }

  @Override
  public final synchronized MidiConnection findConnection(HashMap props)
  {
    // Searches only ports from bulk IN endpoints and returns the first whose MIDIEndpointUIDKey
    // equals the requested one, or null if none does. The key must be present in props, since
    // toString is called on it.
    final String uid = props.get("MIDIEndpointUIDKey").toString();
    for (Set<MidiConnection> conns : inputs.values())
    {
      if (conns == null) continue;
      for (MidiConnection conn : conns)
      {
        if (conn == null) continue;
        final HashMap<String, Object> portProps = conn.getProperties();
        if (uid.equals(portProps.get("MIDIEndpointUIDKey"))) return(conn);
      }
    }
    return(null);
  }

  @Override
  public final synchronized MidiConnection createConnection(HashMap props)
  {
    // Runs the same UID search as findConnection, but over the outputs map. It returns an existing
    // port and never constructs one.
    final String uid = props.get("MIDIEndpointUIDKey").toString();
    for (Set<MidiConnection> conns : outputs.values())
    {
      if (conns == null) continue;
      for (MidiConnection conn : conns)
      {
        if (conn == null) continue;
        final HashMap<String, Object> portProps = conn.getProperties();
        if (uid.equals(portProps.get("MIDIEndpointUIDKey"))) return(conn);
      }
    }
    return(null);
  }

  @Override
  public final synchronized HashSet<MidiConnection> getDevices()
  {
    // Union of all bulk IN ports across devices; the HashSet drops duplicates.
    HashSet<MidiConnection> devs = new HashSet<MidiConnection>();
    for (Set<MidiConnection> c : inputs.values())
    {
      if (c == null) continue;
      devs.addAll(c);
    }
    return(devs);
  }

  @Override
  public final synchronized HashSet<MidiConnection> getConnections()
  {
    // Union of all bulk OUT ports across devices.
    HashSet<MidiConnection> conns = new HashSet<MidiConnection>();
    for (Set<MidiConnection> c : outputs.values())
    {
      if (c == null) continue;
      conns.addAll(c);
    }
    return(conns);
  }

  // *************************************************************************************************
  // Device tracking methods
  // *************************************************************************************************

  public final void releaseDevice(UsbDevice device)
  {
    // Tears a device down in a fixed order: stop output threads, drop the outputs entry, stop
    // input threads, drop the inputs entry, then close and forget the connection. Threads are
    // stopped before the close so that none is still running when the connection goes away.
    synchronized (this)
    {
      Set<MidiConnection> parsers = outputs.get(device);
      if (parsers != null) for (MidiConnection entry : parsers)
      {
        if (entry == null) continue;
        final MidiPort port = ((MidiStreamParser)entry).port;
        final UsbOutputThread thread = port.outputThread;
        // All cables of one endpoint share the same MidiPort, so once the first cable clears
        // port.outputThread, the later cables of that endpoint find null here and are skipped.
        if (thread == null) continue;
        // Clearing running and interrupting stops the thread. The loop then polls every 100 ms
        // until the thread has exited, ignoring interrupts to itself, and holds the monitor the
        // whole time.
        thread.running = false;
        thread.interrupt();
        while (thread.isAlive())
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
          }
        }
        port.outputThread = null;
      }
      outputs.remove(device);
      Set<MidiConnection> ports = inputs.get(device);
      if (ports != null) for (MidiConnection entry : ports)
      {
        if (entry == null) continue;
        // Input ports reach their thread through the UsbInputPort in the endpoint's port field.
        // All cables of one endpoint share that port, so only the first cable finds a thread to
        // stop.
        final UsbInputPort port = ((MidiEndpoint) entry).port;
        final UsbBulkInputThread thread = port.inputThread;
        if (thread == null) continue;
        thread.running = false;
        thread.interrupt();
        while (thread.isAlive())
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
          }
        }
        port.inputThread = null;
      }
      inputs.remove(device);
      UsbDeviceConnection conn = connections.get(device);
      // A device that never got a connection has nothing to close, but its key is removed either
      // way.
      if (conn != null) conn.close();
      connections.remove(device);
    }
  }

  public final void broadcastRemovals(Set<MidiConnection> ports, Set<MidiConnection> parsers)
  {
    /*
     * broadcast: endpoint(s) has been disconnected from device
     */
    if (ports != null)
    {
      // Sends MIDIServer.REMOVE_IN with the deduplicated UIDs of the removed bulk IN ports as a
      // uids string array. It is skipped when the device had none.
      Intent intent = new Intent("MIDIServer.REMOVE_IN");
      final HashSet<String> names = new HashSet<String>();
      for (MidiConnection port : ports)
      {
        names.add(port.getProperties().get("MIDIEndpointUIDKey").toString());
      }
      String[] list = new String[names.size()];
      names.toArray(list);
      intent.putExtra("uids", list);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    if (parsers != null)
    {
      // REMOVE_OOT carries the UIDs of the removed bulk OUT ports in the same way.
      Intent intent = new Intent("MIDIServer.REMOVE_OOT");
      final HashSet<String> names = new HashSet<String>();
      for (MidiConnection parser : parsers)
      {
        names.add(parser.getProperties().get("MIDIEndpointUIDKey").toString());
      }
      String[] list = new String[names.size()];
      names.toArray(list);
      intent.putExtra("uids", list);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    // MIDIServer.REMOVE goes out every time, even when both sets are null.
    Intent intent = new Intent("MIDIServer.REMOVE");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public final void broadcastInput(MidiConnection source, byte[] buf, long msec)
  {
    // Packs one received buffer, the sending port's UID and the msec value passed in into a
    // MIDIServer.INPUT intent.
    final Intent intent = new Intent("MIDIServer.INPUT");
    final HashMap<String, Object> properties = source.getProperties();
    final String uid = properties.get("MIDIEndpointUIDKey").toString();
    intent.putExtra("uid", uid);
    intent.putExtra("data", buf);
    intent.putExtra("msec", msec);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Configure a newly-attached device for use as a raw MIDI device.
   * 
   * @param device
   */
  public final synchronized void attachDevice(UsbDevice device)
  {
    /*
     * Only handle devices whose class is defined per interface
     */
    if (device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) return;
    // Each qualifying interface is handled on its own, but all of them share one connection per
    // device. Ports from every interface accumulate in the same per-device sets.
    for (int i = 0, ic = device.getInterfaceCount(); i < ic; i++)
    {
      final UsbInterface iface = device.getInterface(i);
      if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO) continue; // Only Audio
      if (iface.getInterfaceSubclass() != 3) continue; // Only MIDI streaming
      /*
       * Protocol is not used
       */
      /*
       * Look at bulk endpoints in all alternate settings
       */
      ArrayList<UsbEndpoint> bulkInEndpoints = getBulkEndpoints(iface, UsbConstants.USB_DIR_IN);
      ArrayList<UsbEndpoint> bulkOutEndpoints = getBulkEndpoints(iface, UsbConstants.USB_DIR_OUT);
      if ((bulkInEndpoints.size() == 0) && (bulkOutEndpoints.size() == 0)) continue; // No bulk endpoints
      // The connection is opened for the first qualifying interface and reused for the rest. If
      // openDevice returns null, this interface is skipped and the next one tries again.
      UsbDeviceConnection conn = connections.get(device);
      if (conn == null)
      {
        final UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
        conn = manager.openDevice(device);
        if (conn == null) continue;
        connections.put(device, conn);
      }
      /*
       * Take product name from USB-device
       */
      String productName = null;
      final byte[] devDesc = conn.getRawDescriptors();
      try
      {
        // Offset 15 of the device descriptor, which starts the raw descriptors, holds iProduct,
        // the index of the product string.
        final int stringIndex = devDesc[15]; // 15 - iProduct
        byte[] codes = new byte[255];
        int result = conn.controlTransfer(
            0x80, // bmRequestType: IN | Standard | Device
            0x06, // bRequest: GET_DESCRIPTOR
            (0x03 << 8) | stringIndex, // wValue: DescriptorType=STRING(3) + Index
            0x0000, // wIndex: Language ID
            codes, codes.length, // Length
            2000 // Timeout in ms
        );
        // A string descriptor starts with a length byte and a type byte, so the text begins at
        // offset 2. A 14-byte result decodes 12 bytes into 6 UTF-16LE characters. Results of 2 or
        // less, errors included, leave the name null, as does index 0, which names no string.
        if (stringIndex != 0 && result > 2) productName = new String(codes, 2, result - 2, "UTF-16LE");
      }
      catch (UnsupportedEncodingException e)
      {
      }
      // Falls back to the system device path when no product string could be read.
      if (productName == null) productName = device.getDeviceName();
      /*
       * Detach kernel driver
       */
      // An interface that can't be claimed gets no ports.
      if (!conn.claimInterface(iface, true))
      {
        conn.releaseInterface(iface);
        continue;
      }
      /*
       * Convert endpoints to MIDI connections
       */
      if (bulkInEndpoints.size() > 0)
      {
        // New ports join any set already built from an earlier interface of the same device.
        Set<MidiConnection> deviceInputs = inputs.get(device);
        for (int endpointIndex = 0; endpointIndex < bulkInEndpoints.size(); endpointIndex++)
        {
          final UsbEndpoint ep = bulkInEndpoints.get(endpointIndex);
          // One UsbInputPort per IN endpoint, shared by all of its cable ports.
          final UsbInputPort port = new UsbInputPort(conn, ep, this);
          final int portCount = getCableCount(conn, ep);
          for (int cable = 0; cable < portCount; cable++)
          {
            String portName = productName;
            // A name gets " #n" only when the interface has several bulk endpoints in this
            // direction, and " (m)" only when the endpoint has several cables. For example, the
            // third cable of the second endpoint on a device named Synth becomes "Synth #2 (3)",
            // while the single cable of a sole endpoint stays "Synth".
            if (bulkInEndpoints.size() > 1) portName = (new StringBuilder(String.valueOf(portName))).append(" #")
                .append(endpointIndex + 1).toString();
            if (portCount > 1) portName = (new StringBuilder(String.valueOf(portName))).append(" (").append(cable + 1).append(")")
                .toString();
            final String uid = buildPortUid(device, iface, ep, endpointIndex, cable);
            // The unsuffixed name goes in the second argument and the suffixed name in the third.
            final MidiConnection endpoint = new MidiEndpoint(port, productName, portName, uid);
            if (deviceInputs == null) deviceInputs = new HashSet<MidiConnection>();
            deviceInputs.add(endpoint);
          }
        }
        // getCableCount returns at least 1, so the set is never null here.
        inputs.put(device, deviceInputs);
      }
      if (bulkOutEndpoints.size() > 0)
      {
        Set<MidiConnection> deviceOutputs = outputs.get(device);
        for (int endpointIndex = 0; endpointIndex < bulkOutEndpoints.size(); endpointIndex++)
        {
          final UsbEndpoint ep = bulkOutEndpoints.get(endpointIndex);
          // One MidiPort per OUT endpoint, shared by its cables. Each MidiStreamParser gets its
          // cable index as the last argument.
          final MidiPort port = new MidiPort(conn, ep);
          final int portCount = getCableCount(conn, ep);
          for (int cable = 0; cable < portCount; cable++)
          {
            String portName = productName;
            if (bulkOutEndpoints.size() > 1) portName = (new StringBuilder(String.valueOf(portName))).append(" #")
                .append(endpointIndex + 1).toString();
            if (portCount > 1) portName = (new StringBuilder(String.valueOf(portName))).append(" (").append(cable + 1).append(")")
                .toString();
            final String uid = buildPortUid(device, iface, ep, endpointIndex, cable);
            final MidiConnection endpoint = new MidiStreamParser(port, productName, portName, uid, cable);
            if (deviceOutputs == null) deviceOutputs = new HashSet<MidiConnection>();
            deviceOutputs.add(endpoint);
          }
        }
        outputs.put(device, deviceOutputs);
      }
    }
  }

  public final synchronized void addDevice(UsbDevice device)
  {
    // MIDIServer.ADD is sent even when attachDevice skipped the device or found no MIDI interface.
    attachDevice(device);
    /*
     * Notify application about new device
     */
    Intent intent = new Intent("MIDIServer.ADD");
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  public final synchronized void removeDevice(UsbDevice device)
  {
    // The sets are captured before releaseDevice removes them from the maps, so the removal
    // broadcasts can still list their UIDs. releaseDevice locks the same monitor again, which
    // Java's reentrant locks allow.
    Set<MidiConnection> ins = inputs.get(device);
    Set<MidiConnection> outs = outputs.get(device);
    releaseDevice(device);
    broadcastRemovals(ins, outs);
  }

  // *************************************************************************************************
  // Service management methods and USB event monitoring receiver
  // *************************************************************************************************
  @Override
  public final IBinder onBind(Intent intent)
  {
    return(binder);
  }

  @Override
  public final void onCreate()
  {
    // The maps are created here rather than at field initialization, so every tracking and query
    // method needs onCreate to have run first.
    connections = new HashMap<UsbDevice, UsbDeviceConnection>();
    inputs = new HashMap<UsbDevice, Set<MidiConnection>>();
    outputs = new HashMap<UsbDevice, Set<MidiConnection>>();
    return;
  }

  @Override
  public final void onDestroy()
  {
    unregisterReceiver(eventReceiver);
    // Devices still attached have their port threads stopped and their connections closed.
    for (UsbDevice dev : new ArrayList<UsbDevice>(connections.keySet())) releaseDevice(dev);
    connections.clear();
    inputs.clear();
    outputs.clear();
    connections = null;
    inputs = null;
    outputs = null;
    return;
  }

  public final void onPermissionGranted(UsbDevice device)
  {
    addDevice(device);
  }

  public final void onDeviceAttached(UsbDevice device)
  {
    if (((UsbManager)getSystemService(Context.USB_SERVICE)).hasPermission(device)) addDevice(device);
    else requestUsbPermission(device);
  }

  public final void onDeviceDetached(UsbDevice device)
  {
    removeDevice(device);
  }

  public final void requestUsbPermission(UsbDevice device)
  {
    // The explicit package keeps the broadcast inside this app. FLAG_MUTABLE lets the system add
    // the device and the grant result to the intent when the user answers.
    final Intent intent = new Intent("quattro.USB.USB_PERMISSION");
    intent.setPackage(getApplicationContext().getPackageName());
    final PendingIntent permissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
        PendingIntent.FLAG_MUTABLE);
    UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
    manager.requestPermission(device, permissionIntent);
  }

  @Override
  public final void start()
  {
    // Does nothing unless started is true.
    if (!started) return;
    final UsbManager manager = (UsbManager)getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> connectedDevices = manager.getDeviceList();
    List<UsbDevice> attachedDevices = null;
    // Copies the non-null devices out of the system's name-to-device map.
    if (connectedDevices == null) attachedDevices = null;
    else
    {
      attachedDevices = new ArrayList<UsbDevice>();
      for (String key : connectedDevices.keySet())
      {
        UsbDevice dev = connectedDevices.get(key);
        if (dev != null) attachedDevices.add(dev);
      }
    }
    for (int i = 0; i < attachedDevices.size(); i++)
    {
      final UsbDevice dev = attachedDevices.get(i);
      if (dev != null)
      {
        // Devices that already have permission are attached now. The rest only get a permission
        // request and are not attached here.
        boolean hasPermission = manager.hasPermission(dev);
        if (hasPermission) addDevice(dev);
        else requestUsbPermission(dev);
      }
    }
  }

  @Override
  public final void stop()
  {
    // Only devices with an open connection are removed, and each removal sends its own broadcasts.
    if (!started) return;
    // Iterate over a copy: removeDevice() removes entries from connections
    for (UsbDevice dev : new ArrayList<UsbDevice>(connections.keySet()))
    {
      if (dev == null) continue;
      removeDevice(dev);
    }
  }
}
