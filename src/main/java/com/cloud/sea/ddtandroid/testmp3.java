/*
 * A test screen that starts a local HTTP server and holds MP3 decoding and playback helpers built
 * on the javazoom decoder and an AudioTrack. decode handles a whole MP3 byte array on the calling
 * thread: it plays each frame as mono 16-bit PCM and also returns those PCM bytes. DecodeThread
 * and PlayThread split the same work. The decoder appends little-endian PCM frames to audioFrame
 * under its lock, and the player copies batches of up to 40 frames under that lock and writes them
 * to mAudioTrack until decoding has ended and nothing is left.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.cloud.sea.ddtandroid.httpserver.server.SimpleServer;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.apache.http.conn.util.InetAddressUtils;

public class testmp3 extends Activity {
	private Button btn1,btn2;

	private AudioTrack mAudioTrack;
	private int mAudioMinBufSize;
	 SQLiteDatabase mDb;
	private int[] audioBuffer; 
	float playedTimeInMS;  
    List<byte[]> audioFrame=new ArrayList<byte[]>();
	public native int stringFromJNI();
	Context context;
	private int samplerate;
	private Handler handler;
	static {
         try {
        	 System.loadLibrary("mad");
         } catch (Exception | UnsatisfiedLinkError e) {
        	 Log.d("mad",e.toString());  
         }
    }
    DBHelper db=null;
	/**
	 * Walks every interface and returns the first address that is IPv4 and not loopback. It
	 * returns null when no address matches or the interface list cannot be read.
	 */
	public String getLocalIpAddress()
    {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress mInetAddress = enumIpAddr.nextElement();
                    if (!mInetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(mInetAddress.getHostAddress())) {
                        return mInetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return null;
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.pct);
	   context=this;
	    server = new SimpleServer();
        try {
            // The server gets the asset manager before start. A start failure is only logged, and
            // the screen still opens.
            server.asset_mgr = getAssets();
            server.start();
            Log.i("Httpd", "The server started.");
        } catch (IOException ioe) {
            Log.w("Httpd", "The server could not start.");
        }
		String APPROOT_PATH =Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/a1.mp3";
		Log.d("nv", APPROOT_PATH);
		
		
		btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
	}
	
	  /**
	   * Big-endian, highest byte first, e.g. 0x01020304 gives {1, 2, 3, 4}.
	   */
	  public byte[] intToByteArray(int s) {
	        byte[] targets = new byte[4];
	        for (int i = 0; i < 4; i++) {
	            int offset = (targets.length - 1 - i) * 8;
	            targets[i] = (byte) ((s >>> offset) & 0xff);
	        }
	        return targets;
	    }
	  public byte[] longToByteArray(long s) {
	        byte[] targets = new byte[8];
	        for (int i = 0; i < 8; i++) {
	            int offset = (targets.length - 1 - i) * 8;
	            targets[i] = (byte) ((s >>> offset) & 0xff);
	        }
	        return targets;
	    }
	  public int idx=0;
	  /**
	   * Writes one 16-bit sample per call, so mAudioTrack must already exist. play is called every
	   * time, and only the first 100 calls are logged.
	   */
	  public void getAudioBuf(int k) {
		  mAudioTrack.play();
		  
		  if(idx<100){
			  Log.d("mad","sta = "+k); 
		  } 
		  idx++;  
		   short[] buffer = new short[]{(short) k};
		   mAudioTrack.write(buffer, 0, buffer.length);
	    }
	  
	 
	    public void helloFromJava () {  
	    	Log.d("mad","adsadsadadada");
	     } 
	  /**
	   * Requires mDb to be open. Returns the blob from the first row matching libid, or null when
	   * no row matches.
	   */
	  private byte[] getAudio (int libid) {
		  byte[] mediaData=null;
		  Cursor cur =mDb.rawQuery("select msgdata from media where libid=" + libid, new String[]{});
		  if (cur.moveToFirst()){
			  mediaData = cur.getBlob(0);
		  }
		  if (cur != null) cur.close();
		  return mediaData;
	  }
	  /**
	   * Decodes the whole array on the calling thread and writes each frame to the track as it
	   * goes, so it returns only when the stream ends. The track is created once at sampleRateInHz
	   * and then set to each frame header's sample rate. Bitstream and decoder errors surface as
	   * IOException, and the input stream is closed in every case.
	   */
	  public byte[] decode(byte[] bt) throws IOException, BitstreamException {
		   ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
		   boolean firstPrepared= false;
		   int totalBytes=0;
		   int oneshootBytes=0;
		   int totalFrameSize=0;
		   InputStream inputStream=null;
		   boolean done = false;
		   inputStream = new BufferedInputStream(new ByteArrayInputStream(bt), 8 * 1024);
		  
		   try {
			    Bitstream bitstream = new Bitstream(inputStream);
			    Decoder decoder = new Decoder();
			    if (mAudioTrack == null )
			    {
			        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO,
			                AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
			    }
			    mAudioTrack.play();
			   while (!done) {
				    
				    Header header = bitstream.readFrame();
				    if(header==null){
				    	   done=true;
				    }else{
				    	
				    	if(mAudioTrack.getPlaybackRate()!=header.frequency()){
				    		mAudioTrack.setPlaybackRate(header.frequency());
				    	}
				    	// Becomes true once the bytes decoded so far reach the buffer size minus
				    	// two frames' worth of bytes. At this point oneshootBytes still holds the
				    	// previous frame's size.
				    	if (totalBytes >= mBufferSize-(oneshootBytes*2) && !firstPrepared) {
					    	firstPrepared = true;
				        }
					    SampleBuffer decoderBuffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
					    oneshootBytes = decoderBuffer.getBufferLength() * 2;
					    // The track is mono, so each stereo pair is mixed into one sample.
					    int ch = decoderBuffer.getChannelCount();
					    short[] pcm = decoderBuffer.getBuffer();
					    short[] copyBuffer = new short[decoderBuffer.getBufferLength() / ch];
					    // For stereo, samples 100 and 300 give 200. With one channel, i*ch and
					    // i*ch+ch-1 are the same index, so each sample is copied unchanged.
					    for (int i = 0; i < copyBuffer.length; i++) copyBuffer[i] = (short) ((pcm[i * ch] + pcm[i * ch + ch - 1]) / 2);

					    mAudioTrack.write(copyBuffer, 0, copyBuffer.length);
					    // Each sample is stored low byte first, e.g. 0x1234 becomes 0x34, 0x12,
					    // which is 16-bit little-endian PCM.
					    for (short s : copyBuffer) {
					    	outStream.write(s & 0xff);
					    	outStream.write((s >> 8) & 0xff);
					    }
					   
					    totalBytes += oneshootBytes;
					    totalFrameSize++;
					    // The field is never reset here, so it keeps adding each frame's duration
					    // across calls to decode.
					    playedTimeInMS += header.ms_per_frame();
					    bitstream.closeFrame();
					    totalFrameSize++;
					    Log.d("BTT", totalFrameSize+"MS");
					    
				    }
				 
				   bitstream.closeFrame();
				   
			   }
			   Log.d("BTT", "TOTAL"+outStream.size());
			   return outStream.toByteArray();
		   } catch (BitstreamException e) {
		    throw new IOException("Bitstream error: " + e);
		   } catch (DecoderException e) {
		    Log.w("TAG", "Decoder error", e);
		    throw new IOException("Bitstream error: " + e);
		   } finally {
		    inputStream.close();
		   }
		  }
	  private DecodeThread dth=null;
	  private PlayThread pth=null;
	  /**
	   * Decodes inbyte frame by frame and adds each frame's PCM to audioFrame for PlayThread. It
	   * finishes when readFrame returns null or when an error is caught and printed.
	   */
	  private class DecodeThread extends Thread{
		  private InputStream inputStream = null;
		    private URL url = null;
		    private int sampleRate;
			private int channel;
			private byte[] inbyte;
		    public DecodeThread(int sampleRate,int channel,byte[] bt){
		    	this.sampleRate=sampleRate;
		    	this.channel=channel;
		    	inbyte=bt;
		    }

		    public void run(){
		    	try{		    		
					ByteArrayOutputStream outStream = new ByteArrayOutputStream(8*1024);
					inputStream = new BufferedInputStream(new ByteArrayInputStream(inbyte), 8 * 1024);
					Bitstream bitstream = new Bitstream(inputStream);
				    Decoder decoder = new Decoder();
				    boolean done = false;
				    while (!done) {
				    	      	
					    Header frameHeader = bitstream.readFrame();
					    if (frameHeader == null) {
					    	done=true;
					    }
					    else{
						    SampleBuffer output = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);
				    	    short[] pcm = output.getBuffer();
				    	    byte[] frameData=new byte[output.getBufferLength()*2];
				    	    for (int i=0; i<frameData.length/2; i++) {
				    	        frameData[i*2] = (byte) (pcm[i] & 0xff);
				    	        frameData[i*2+1] = (byte) ((pcm[i] >> 8) & 0xff);
				    	    } 
				    	    // Appends under the list's lock, the same lock PlayThread copies
				    	    // under, so a batch never sees a half-updated list.
				    	    synchronized (audioFrame) {
				    	    	audioFrame.add(frameData);
				    	    }
				    	  
					    }
					    bitstream.closeFrame();
				    }
				    outStream.close();
				    
				   
		    	}catch(IOException e){
		    		e.printStackTrace();
		    		
		    	}catch(BitstreamException e){
		    		e.printStackTrace();
		    	}catch(DecoderException e){
		    		e.printStackTrace();
		    	}
		    	
		    	
		    }
		  }
	  boolean isEnd=false;
	  boolean isPausing=true;
	  /**
	   * Needs dth assigned and mAudioTrack created before start. It idles while isPausing is true,
	   * which is its initial value; otherwise it wakes every 50 ms to play the next batch.
	   */
	  private class PlayThread extends Thread {
			public void run(){
				int tempFrameIndex = 0;
				mAudioTrack.play();
				
				while (!isEnd) {
					if (!isPausing) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						
							e.printStackTrace();
						}
						// Read before the frames, so frames added just before the decoder ends are played.
						boolean decoding = dth.isAlive();
						List<byte[]> tempFrame = new ArrayList<byte[]>();
						synchronized (audioFrame) {
							
							// Takes at most 40 frames starting at tempFrameIndex. With 100 frames
							// and index 80, 80 > 60, so the end is 100 and 20 frames are taken; at
							// index 0 the end is 40.
							tempFrame.addAll(audioFrame.subList(tempFrameIndex,tempFrameIndex > (audioFrame.size() - 40) ? audioFrame.size() : (tempFrameIndex + 40)));
						}
						// Stops only after at least one frame was played, the batch is empty, and
						// the decoder had already ended before the copy.
						if (tempFrameIndex > 0 && tempFrame.isEmpty() && !decoding) {
							isEnd = true;
						}
						for (int i = 0; i < tempFrame.size(); i++) {
							mAudioTrack.write(tempFrame.get(i), 0, tempFrame.get(i).length);
						}
						tempFrameIndex+=tempFrame.size();
					}
				}
				audioFrame.clear();
				mAudioTrack.stop();
			}
		}
	  int port = 8080;
	  private SimpleServer server;
	  
	  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both objects are checked for null, because in this class only decode creates the track
		// and the server may be absent.
		if (mAudioTrack != null) {
				 mAudioTrack.stop();   
				 mAudioTrack.release(); 
        }
		if (server != null) {
              server.stop();
        }
        Log.w("Httpd", "The server stopped.");
	}
	/**
	 * Must stay declared above intSize and mBufferSize, because field initializers run in textual
	 * order and those two read it.
	 */
	int sampleRateInHz = 22050;
	
	int intSize = AudioTrack.getMinBufferSize(sampleRateInHz,
			AudioFormat.CHANNEL_CONFIGURATION_MONO,
			AudioFormat.ENCODING_PCM_16BIT)*2;
	/**
	 * Twice the minimum buffer for 22050 Hz mono 16-bit output; decode creates the track with this
	 * size.
	 */
	private int mBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
			AudioFormat.CHANNEL_OUT_MONO,
			AudioFormat.ENCODING_PCM_16BIT)*2;
	String dph=SDCardHelper.AppRoot()+"books/";
	String hostaddres;
	String bookguid="TNT100";
	File wwwroot;
	

}
