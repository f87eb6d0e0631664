/*
 * Runs one of three background jobs, chosen by the constructor through kind: reversing an audio
 * file for AudioBridge, accepting connections on a ServerSocket, or connecting to an RwcDevice and
 * reading its framed packets. The fields owner, input and output have no fixed type and mean
 * something different for each kind. For kind 2, input and output become the socket's data streams
 * once connected, and they are cleared on exit. Results go back as form-feed separated event
 * strings through enqueue on the bridge. The device loop runs alongside a KeepAliveThread; it
 * resets the thread's missed count after each complete packet, and stops and joins it on exit.
 */
package app.bridge;

import app.device.KeepAliveThread;
import app.device.RwcDevice;
import app.media.AudioFileConverter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BridgeWorker extends Thread {
	public final int kind;
	public Object owner;	
	public Object input;	
	public Object output;	
	// For kind 1: the listener of the discovery server; MidiBridge.release() clears it.
	public Object listener;

	/**
	 * For kind 0, input and output hold the source and destination paths as Strings.
	 */
	public BridgeWorker(AudioBridge owner, String input, String output) {
		kind = 0;
		this.owner = owner;
		this.input = input;
		this.output = output;
	}
	
	// The creator sets input to the listening ServerSocket and output to the Vector of found talkers.
	public BridgeWorker() {
		kind = 1;
	}
	
	/**
	 * For kind 2, the streams are created in run only after connect succeeds.
	 */
	public BridgeWorker(RwcDevice owner) {
		kind = 2;
		this.owner = owner;
		this.input = null;
		this.output = null;
	}
	
	@Override
	public void run() {
		switch(kind) {
			case 0: {			
					var inpath = (String)input;
					var outpath = (String)output;
					var bridge = (AudioBridge)owner;
					try {
						// On success the event carries the input path plus a one-element JSON
						// array holding the output path; a false result or any exception falls
						// through to the failure event.
						if(AudioFileConverter.reverse(inpath, outpath)) {
							var outpathlist = new JSONArray();
							outpathlist.put(outpath);
							bridge.enqueue("audio\fconverted\f"+inpath+"\f"+outpathlist.toString());
							return;
						}
					} catch(Exception e) {
					}
					bridge.enqueue("audio\fconvertfailed\f"+inpath);
					return;
				}
			
			case 1: {			
					// Loops until accept throws, which is how closing the ServerSocket ends this
					// thread; each accepted socket is handed, together with this worker, to a DiscoveryReplyReader
					// run on its own thread.
					while(true) {
						try {
							var socket = ((ServerSocket)input).accept();
							var reader = new androidx.fragment.app.DiscoveryReplyReader();
							reader.worker = this;
							reader.socket = socket;
							(new Thread(reader)).start();
						} catch(IOException e) {
							return;
						}
					}
				}
			
			default: {			
					var rwc = (RwcDevice)owner;
					try {
						// mTimeoutSeconds is in seconds and connect takes milliseconds, so a
						// timeout of 5 becomes 5000.
						rwc.mSocket.connect(rwc.mSockAddr, rwc.mTimeoutSeconds*1000);
						input = new DataInputStream(rwc.mSocket.getInputStream());
						output = new DataOutputStream(rwc.mSocket.getOutputStream());
					} catch(IOException e) {
						var callback = rwc.mDeviceCallback;
						if(callback!=null) {
							var msg = new JSONObject(rwc.mDeviceInfo);
							// On failure mDeviceInfo is reported and then cleared, the socket
							// is closed, and no keep-alive thread is started.
							callback.bridge.enqueue("rwc\fconnectfailed\f"+msg.toString());
						}
						rwc.mDeviceInfo = null;
						try {
							rwc.mSocket.close();
						} catch(IOException e2) {
						}
						return;
					}
					rwc.mHeartbeatsEnabled = true;
					
					var callback = rwc.mDeviceCallback;
					if(callback!=null) {
						var msg = new JSONObject(rwc.mDeviceInfo);
						callback.bridge.enqueue("rwc\fconnected\f"+msg.toString());
					}
					// Started after the connected event; the loop below resets its missed count
					// after each complete packet.
					var keepAlive = new KeepAliveThread(rwc, this);
					keepAlive.start();
					
					while(rwc.mConnected) {			
						var in = (DataInputStream)input;
						var header = rwc.mHeader;
						var packet = rwc.mBuf;
						
						
						// Each pass reads one frame: a fixed header sized by mHeader, then
						// a body whose length is in header bytes 2 and 3. Any break out of this
						// labelled block ends the read loop and closes the connection; only
						// reaching continue keeps it going.
						loop: {		
							if(rwc.mDeviceCallback==null) {
								break loop;
							}
							var len = header.length;
							// read may return fewer bytes than asked, so this loops until the
							// header is full; a result of -1 means the peer closed the stream.
							for(var i = 0; (len>0); ) {
								try {
									var read = in.read(header, i, len);
									if(read<0) {
										break loop;
									}
									i += read;
									len -= read;
								} catch (IOException e) {
									break loop;
								}
							}
							
							
							// Big-endian 16-bit length, masked so bytes above 127 are not
							// sign-extended: header bytes 0x01 and 0x20 give 288.
							var datalen = ((header[2]&255)<<8)|(header[3]&255);
							// A body larger than mBuf ends the connection instead of being
							// read past the buffer's end.
							if(datalen>packet.length) {
								break loop;
							}
							len = datalen;				
							for(var i = 0; (len>0); ) {
								try {
									var read = in.read(packet, i, len);
									if(read<0) {
										break loop;
									}
									i += read;
									len -= read;
								} catch (IOException e) {
									break loop;
								}
							}
							
							// Header byte 0 selects the packet type; packets of unknown type are
							// read and discarded but still reset the keep-alive count.
							switch(header[0]&255) {
								case 0:
									{
										if(header[1]==1) {
											// maxTaps is updated only when header byte 1 is 1.
											rwc.maxTaps = packet[0];
										}
									}
									break;

								case 1:
									// Type 1 frames are read and ignored.
									break;

								case 2:
									{
										var refHolder = rwc.mRefHolder;					
										// MIDI data is decoded only when the holder has a
										// listener; the device comes from a WeakReference and the
										// listener is cast to RwcListener.
										if(refHolder.listener!=null) {
											var device = (RwcDevice)((WeakReference)refHolder.deviceRef).get();
											var listener = (RwcListener)refHolder.listener;
											var sysexBuffers = device.mSysExBuffers;					
											var sysexLengths = device.mSysExLengths;
											// The body is a 4-byte prefix followed by 4-byte
											// events, so a datalen of 12 gives two events, at
											// offsets 4 and 8; leftover bytes fewer than 4 are
											// ignored.
											len = (datalen-4)/4;
											for(int p = 4; (len>0); len--, p+=4) {
												var length = 0;
												// The high nibble of the event's second byte is read
												// as a MIDI status and sets the message length: 3 or
												// 2 for channel messages, and 1, 2 or 3 for system
												// messages by exact status byte. Unlisted system
												// bytes leave length at 0.
												switch(packet[p+1]&240) {
													case 128:
														length = 3;
														break;
	
													case 144:
														length = 3;
														break;
	
													case 160:
														length = 3;
														break;
	
													case 176:
														length = 3;
														break;
	
													case 192:
														length = 2;
														break;
	
													case 208:
														length = 2;
														break;
	
													case 224:
														length = 3;
														break;

													case 240:
														switch(packet[p+1]&255) {
															case 241:
															case 243:
																length = 2;
																break;
																
															case 242:
																length = 3;
																break;
																
															case 246:
															case 248:
															case 250:
															case 251:
															case 252:
															case 254:
															case 255:
																length = 1;
																break;
														}
														break;
												}
												var cableAndCode = packet[p];
												// The high nibble of the event's first byte is the cable
												// number, which indexes the per-cable SysEx buffers.
												var cable = (cableAndCode&240)>>4;
												// A message of known length is copied straight out
												// of the packet and delivered at once.
												if(length>0) { //short message
													var message = new byte[length];
													System.arraycopy(packet, p+1, message, 0, length);
													listener.onMidiMessage(message);
												}
												else if(cable<sysexBuffers.length && cable<sysexLengths.length) switch(cableAndCode&15) {
													case 4:
														{
															var buffer = sysexBuffers[cable];
															var count = sysexLengths[cable];
															// A negative count, or one that would overflow the
															// buffer, discards what was buffered for this index
															// and drops the fragment.
															if(count<0 || count+3>buffer.length) {
																sysexLengths[cable] = 0;
																break;
															}
															buffer[count++] = packet[p+1];
															buffer[count++] = packet[p+2];
															buffer[count++] = packet[p+3];
															sysexLengths[cable] = count;
														}
														break;

													case 5:
														{
															var buffer = sysexBuffers[cable];
															var count = sysexLengths[cable];
															if(count<0 || count+1>buffer.length) {
																sysexLengths[cable] = 0;
																break;
															}
															buffer[count++] = packet[p+1];
															sysexLengths[cable] = count;
															// Copied to an array of exact size because buffer is
															// reused for the next message on this index.
															var message = new byte[count];
															System.arraycopy(buffer, 0, message, 0, count);
															listener.onMidiMessage(message);
															sysexLengths[cable] = 0;
														}
														break;

													case 6:
														{
															var buffer = sysexBuffers[cable];
															var count = sysexLengths[cable];
															if(count<0 || count+2>buffer.length) {
																sysexLengths[cable] = 0;
																break;
															}
															buffer[count++] = packet[p+1];
															buffer[count++] = packet[p+2];
															sysexLengths[cable] = count;
															var message = new byte[count];
															System.arraycopy(buffer, 0, message, 0, count);
															listener.onMidiMessage(message);
															sysexLengths[cable] = 0;
														}
														break;

													case 7:
														{
															var buffer = sysexBuffers[cable];
															var count = sysexLengths[cable];
															if(count<0 || count+3>buffer.length) {
																sysexLengths[cable] = 0;
																break;
															}
															buffer[count++] = packet[p+1];
															buffer[count++] = packet[p+2];
															buffer[count++] = packet[p+3];
															sysexLengths[cable] = count;
															var message = new byte[count];
															System.arraycopy(buffer, 0, message, 0, count);
															listener.onMidiMessage(message);
															sysexLengths[cable] = 0;
														}
														break;

												}
											}
										}
									}
									break;

								case 3:
									{
										var chan0gain = packet[2];
										var chan1gain = packet[3];
										var audLevelL = packet[18];
										var audLevelR = packet[19];
										// Stored levels are only ever raised, so each slot holds
										// the peak seen: slots 0 and 1 take packet bytes 2 and 3,
										// and slots 2 and 3 take bytes 18 and 19. The comparisons
										// use signed bytes, so values above 127 count as negative.
										var levels = rwc.mLevelUpdateCache;
										if(levels[2]<audLevelL) {
											levels[2] = audLevelL;
										}
										if(levels[3]<audLevelR) {
											levels[3] = audLevelR;
										}
										if(levels[0]<chan0gain) {
											levels[0] = chan0gain;
										}
										if(levels[1]<chan1gain) {
											levels[1] = chan1gain;
										}
									}
									break;

							}
							// Reached only after a complete frame, so the keep-alive counts the
							// link as alive.
							keepAlive.mLostHeartbeats = 0;
							continue;
						}
						break;
					}	
					// The keep-alive is stopped whether the loop ended on a read error or because
					// connected became false.
					keepAlive.mIsRunning = false;
					rwc.mHeartbeatsEnabled = false;
					// The closed event and the clearing of mDeviceInfo happen only if connected was
					// still true, which means the loop ended on a read failure rather than on
					// connected already being false.
					if(rwc.mConnected) {
						rwc.mConnected = false;
						callback = rwc.mDeviceCallback;
						if(callback!=null) {
							var msg = new JSONObject(rwc.mDeviceInfo);
							callback.bridge.enqueue("rwc\fclosed\f"+msg.toString());
						}
						rwc.mDeviceInfo = null;
					}
					try {
						// Joining ensures the keep-alive has finished before the streams are
						// cleared and the socket is closed.
						keepAlive.join();
					} catch(InterruptedException e) {
					}
					input = null;
					output = null;
					try {
						rwc.mSocket.close();
					} catch(IOException e) {
					}
					return;
				}
			
		}
	}
}
