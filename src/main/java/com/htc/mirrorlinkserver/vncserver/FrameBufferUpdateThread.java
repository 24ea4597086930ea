package com.htc.mirrorlinkserver.vncserver;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.htc.mirrorlinkserver.hsml.HsmlServer;
import com.htc.mirrorlinkserver.model.AppRegion;
import com.htc.mirrorlinkserver.net.MlsException;
import com.htc.mirrorlinkserver.vncserver.utility.ClientDisplayConfiguration;
import com.htc.mirrorlinkserver.vncserver.utility.EncodingTypes;
import com.htc.mirrorlinkserver.vncserver.utility.FBRequest;
import com.htc.mirrorlinkserver.vncserver.utility.ImagePostProcessor;
import com.htc.mirrorlinkserver.vncserver.utility.MlsSemaphore;
import com.htc.mirrorlinkserver.vncserver.utility.PixelConfig;
import com.htc.mirrorlinkserver.vncserver.utility.PixelFormat;
import com.htc.mirrorlinkserver.vncserver.utility.Rect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FrameBufferUpdateThread extends Thread
{
    private volatile boolean configChanged = false;

	private volatile boolean useServerSize = false;

	private static final String TAG = "FrameBufferUpdateThread";

	
	private short realWidth;
	
	private short realHeight;
	
	private int height;
	
	private int width;

	private DataOutputStream output;
	
	private ByteBuffer[] buffers = new ByteBuffer[2];
	
	private ByteBuffer currentBuffer;

	private ByteBuffer nextBuffer;

	private List<Rect> dirtyRects = new ArrayList<Rect>();

	private MlsSemaphore semaphore;

	private Display display;

	private int rotation;

	private double scaleRatio;
	
	private int bytesPerPixel;
	
	private PixelFormat pixelFormat;
	
	private boolean bigEndian;

	private FBRequest currentRequest;
	
	private FBRequest request;
	
	private ByteArrayOutputStream outputBytes;
	
	private ClientDisplayConfiguration displayConfiguration;
	
	private FrameBufferUpdater frameCapturer = null;

	private boolean pixelConfigChanged;
	
	private boolean encodingChanged;
	
	private boolean rotationChanged;

	private RegionTracer regionTracer = new RegionTracer();
	private HsmlServer hsmlServer = null;
	private EncodingTypes encoding;

	private ByteBuffer encodingBuffer;

	private boolean needFullUpdate;

	private volatile boolean stopped;

	private boolean nativeContextPending = false;

	private List<AppRegion> nativeContextInfo = null;
	private List<AppRegion> contextInfo;
	private ClientSession server;

	private volatile boolean contextChanged;

	private boolean partialUpdate;

	private boolean defaultContextInfo;

	private boolean hasChanges = false;

	private short contextCount;

	private boolean contextSent;

	private boolean requestChanged = false;

	private final Object lock = new Object();

	public FrameBufferUpdateThread(ClientSession session, MlsSemaphore semaphore, HsmlServer server)
	{
		this.server = session;
		this.semaphore = semaphore;
		this.request = new FBRequest();
		this.currentRequest = new FBRequest();
		outputBytes = new ByteArrayOutputStream();
		output = new DataOutputStream(outputBytes);
		pixelConfigChanged = true;
		encodingChanged = true;
		rotationChanged = false;
		needFullUpdate = false;
		contextChanged = false;
		stopped = false;
		bigEndian = false;
		partialUpdate = false;
		defaultContextInfo = false;
		height = 0;
		bytesPerPixel = 0;
		this.encoding = EncodingTypes.RAW;
		this.width = 0;
		this.height = 0;
		contextSent = false;
		contextCount = 0;
		this.hsmlServer = server;
	}
	
	private void computeDirtyRects(Rect request, int blockSize)
	{
        BlockGrid workGrid = BlockGrid.obtain(nextBuffer, bytesPerPixel, blockSize, request);

        List<List<Point>> regionList = regionTracer.extractContours(workGrid);

        Rect block = new Rect();
        dirtyRects.clear();
        for (List<Point> region : regionList)
        {
            Rect rect = new Rect();
            // Each traced region is expected to hold at least one block.
            Point start = region.get(0);
            workGrid.fillBlockRect(start.x, start.y, rect);

            for (int i = 1; i < region.size(); i++)
            {
                Point pt = region.get(i);
                workGrid.fillBlockRect(pt.x, pt.y, block);
                rect.union(block);
            }
            dirtyRects.add(rect);
        }
	}
	
	/**
	 * Encodes the requested area of the current framebuffer to the output buffer,
	 * preceded by the context information
	 * 
	 * @param contextInfo - the context information to send with the update
	 * @throws IOException
	 */
	private void buildNonIncrementalUpdate(List<AppRegion> contextInfo) throws IOException
	{
		synchronized (lock)
        {
	        if (contextInfo == null || contextInfo.isEmpty())
	        {
	            Log.i(TAG, "-buildNonIncrementalFBUpdate(): No context info: ");
	        }
	        else
	        {
	            if (!needFullUpdate)
	            {
	                if (defaultContextInfo)
	                {
	                    contextInfo.get(0).setRect(0, 0, width, height);
	                }
	                contextCount = (short) contextInfo.size();
	                contextSent = true;
	            }
	            else
	            {
	                // With needFullUpdate the first region is only resized. contextSent stays
	                // false, so no regions are written in this message.
	                contextInfo.get(0).setRect(0, 0, width, height);
	            }
	        }

			// The count is the context regions plus the one framebuffer or desktop-size rectangle.
			// contextCount is 0 unless this call set it, because resetFlags clears it every pass.
			output.writeShort(contextCount + 1);
			if (contextSent)
            {
				if (contextInfo != null)
				{
					for (AppRegion info : contextInfo)
						output.write(info.serialize());
				}
				contextSent = false;
			}

            // A context list replaced since the snapshot keeps the flag, so the new list is sent.
            if (contextInfo == this.contextInfo || contextInfo == nativeContextInfo)
            {
                contextChanged = false;
            }
        }

		if (needFullUpdate)
		{
			server.onResolutionChanged();

			// With 1.2 the pixel data comes from the HSML header instead of an encoder, and no
			// frame is captured.
			if (hsmlServer.matchesVersion(1, 2))
			{
				hsmlServer.setClientSize((short) width, (short) height);
			}

			Rect rect = new Rect();
			rect.widthOffset = currentRequest.getRect().widthOffset;
			rect.heightOffset = currentRequest.getRect().heightOffset;
			rect.width = width;
			rect.height = height;

			// This announces the new framebuffer size. No pixel data, buffer or pixel format is
			// passed.
			EncodingTypes.DESKTOPPSEUDOENCODING.encode(rect, width, null, output, null,
			        false);
		}
		else
		{
			if (hsmlServer.matchesVersion(1, 2))
			{
				output.write(hsmlServer.buildHeader());
			}
			else
			{
				encoding.encode(currentRequest.getRect(), width, encodingBuffer, output, pixelFormat,
		                partialUpdate);
			}
		}
	}

	/**
	 * Detects the changes between the current and the previous frame in the requested area.
	 * If the changed pixels exceed a threshold relative to the requested area, the entire
	 * requested region is encoded to the output buffer, otherwise only the changed regions are.
	 * 
	 * @return true if there is an update to send
	 * @throws IOException
	 */
	
	private boolean buildIncrementalUpdate(List<AppRegion> contextInfo) throws IOException
	{
		int dirtyRectCount = 0;
		boolean desktopResized = false;
		boolean success = false;

		// Outside 1.2 the pixels come from the captured frames. With 1.2 only a context change
		// produces an update.
		if (!hsmlServer.matchesVersion(1, 2))
		{
	        if (hasChanges)
	        {
	            int changedPixels = ImagePostProcessor.detectDifferences(currentBuffer, nextBuffer, 10, 
	            		currentRequest.getWidthOffset(), currentRequest.getHeightOffset(), 
	            		currentRequest.getWidth(), currentRequest.getHeight(), 
	            		width, bytesPerPixel);

	            int totalPixels = currentRequest.getWidth() * currentRequest.getHeight();
	            // This is 0.8% of the requested area, with integer division done first. Example:
	            // 800x480 = 384000 pixels, /100 = 3840, *8 = 30720, /10 = 3072 changed pixels.
	            // Above that, the whole request is sent as one rectangle instead of traced
	            // regions.
	            int threshold = (totalPixels / 100) * 8 / 10;

	            if (changedPixels <= 0)
	            {
	                // nothing changed
	            }
	            else if (changedPixels > threshold)
	            {
	                dirtyRectCount = 1;

	                desktopResized = true;
	            }
	            else
	            {
	            	// Blocks of 10 pixels are traced into regions, and each region becomes one
	            	// bounding rectangle.
	            	computeDirtyRects(currentRequest.getRect(), 10); 
	            	dirtyRectCount = dirtyRects.size();
	            }
	        }
		}
        else
        {
            synchronized (lock)
            {
                if (contextChanged)
                {
                	dirtyRectCount = 1;
                }
            }
        }

        if (dirtyRectCount == 0)
        {
        	// This discards the two header bytes already written, so nothing is sent for an
        	// unchanged frame.
        	outputBytes.reset();
        }
        else
        {
        	synchronized (lock)
	        {
                if (contextChanged)
                {
	            	if (contextInfo != null && !contextInfo.isEmpty())
	            	{
		                contextCount = (short) contextInfo.size();
		                contextSent = true;
		                contextChanged = false;
		            }
				}
                
				// Each dirty rectangle and each context region counts as one rectangle. When the
				// whole request is sent, dirtyRectCount is 1.
				output.writeShort(dirtyRectCount + contextCount);

	            if (contextSent)
                {
					if (contextInfo != null)
					{
						for (AppRegion info : contextInfo)
                            output.write(info.serialize());
					}
                    contextSent = false;
				}
	        }


			if (hsmlServer.matchesVersion(1, 2))
			{
				output.write(hsmlServer.buildHeader());
			}
			else
			{
				if (!desktopResized)
				{
					for (Rect dirtyRect : dirtyRects)
					{
						encoding.encode(dirtyRect, width, encodingBuffer, output, pixelFormat, true);
					}
				}
				else
				{
					encoding.encode(currentRequest.getRect(), width, encodingBuffer, output, pixelFormat, false);
				}
			}

            success = true;
        }
		return success;
	}

	/**
	 * Determines whether there is any pending update:
	 * <ul>
	 *  <li>If there is a new request from the client</li>
	 *  <li>If there is a change in the set of ContextInfoRegions</li>
	 *  <li>If there is a change in the display configuration</li>
	 *  <li>If there is a change in the client pixel format</li>
	 *  <li>If there is a change in the Encoding type</li>
	 * </ul>
	 * @return boolean to determine whether there is a pending update
	 */
	private boolean hasPendingUpdate()
	{
		return !(currentRequest.equals(request)) || contextChanged || configChanged || pixelConfigChanged
				|| encodingChanged;
	}

	/**
	 * Sleep for 16 ms
	 */
	private void sleepFrame()
	{
		try
		{
			Thread.sleep(16);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the current and next buffer
	 */
	private void swapBuffers()
	{
		ByteBuffer temp = currentBuffer;
		currentBuffer = nextBuffer;
		nextBuffer = temp;
	}

	/**
	 * Allocates the ByteBuffers for the frame capture.
	 * Two buffers are allocated, currentBuffer and nextBuffer
	 * currentBuffer represents the last full un-encoded frame of the virtual display
	 * nextBuffer represents the current un-encoded frame of the virtual display
	 * This separation of current and next buffer helps us detect changes between the current and next frames
	 */
	private void allocateBuffers()
	{
		for (int i = 0; i < buffers.length; i++)
		{
			// Example: 800x480 at 4 bytes per pixel gives 1,536,000 bytes per buffer.
			buffers[i] = ByteBuffer.allocate(height * width * bytesPerPixel);
		}
		currentBuffer = buffers[0];
		nextBuffer = buffers[1];
		encodingBuffer = currentBuffer;
	}
	
	private void checkConfigChanges()
	{
		int newRotation = display.getRotation();
		if (newRotation != rotation)
		{
			rotation = newRotation;
			rotationChanged = true;
		}
		if (encodingChanged)
		{
			// The encoding is chosen before any update is built with it.
			findUsableEncoding();
			encodingChanged = false;
		}
		// Resolution must be recomputed before reallocation, because buffer size depends on width
		// and height.
		if (configChanged || rotationChanged)
		{
			updateResolution();
			allocateBuffers();
			configChanged = false;
		}
		// On the first pass bytesPerPixel is 0 and pixelConfigChanged is true, so this branch
		// makes the first buffer allocation.
		if (pixelConfigChanged)
		{
			if (bytesPerPixel != pixelFormat.getBytesPerPixel())
			{
				bytesPerPixel = pixelFormat.getBytesPerPixel();
				allocateBuffers();
			}
            bigEndian = pixelFormat.isBigEndianSupported();
			pixelConfigChanged = false;
		}
	}
	
	/**
	 * Caches the client's FBUpdate Request, validates it and builds the framebuffer update
	 * together with the current ContextInfo set into the output buffer.
	 * @return boolean indicating if there is an update to send or not
	 * @throws MlsException
	 * @throws IOException
	 */

	private boolean writeFrameBufferUpdate() throws MlsException, IOException
	{
        boolean success = true;
		// The request is copied under its own monitor because the client side updates it
		// concurrently. Later code reads only currentRequest.
		synchronized (request)
        {
			requestChanged = !request.equals(currentRequest);
            currentRequest.setWidthOffset(request.getWidthOffset());
            currentRequest.setHeightOffset(request.getHeightOffset());
            currentRequest.setWidth(request.getWidth());
            currentRequest.setHeight(request.getHeight());
            currentRequest.setIsIncremental(request.isIncremental());
        }

		if (currentRequest.getWidthOffset() < 0 || currentRequest.getHeightOffset() < 0 || currentRequest.getWidth() <= 0
		        || currentRequest.getHeight() <= 0)
		{
			throw new MlsException("Wrong Frame Buffer Update Request");
		}
		// A request reaching past the framebuffer gets a full update with a desktop-size
		// rectangle.
		if (currentRequest.getWidthOffset() + currentRequest.getWidth() > width || currentRequest.getHeightOffset()
		        + currentRequest.getHeight() > height)
		{
			
			needFullUpdate = true;
		}
		else if (currentRequest.getWidthOffset() > 0 || currentRequest.getWidth() < width || currentRequest.getHeightOffset() > 0
		        || currentRequest.getHeight() < height)
		{
			partialUpdate = true;
			Log.d(TAG, "Partial Update");
		}
		// These two bytes open the RFB FramebufferUpdate message: type 0 and one padding byte. The
		// 16-bit rectangle count is written later by the build methods.
		output.writeByte(0);
		output.writeByte(0);
		List<AppRegion> contextInfo;
		synchronized (lock)
		{
			// A pending blocking context is used once and takes precedence over the screen context
			// info.
			if (nativeContextPending)
			{
				contextInfo = nativeContextInfo;
				nativeContextPending = false;
				Log.d(TAG, "build non-incremental FB with Native UI Context Info");
			}
			else
			{
				contextInfo = this.contextInfo;
			}
		}

		// A changed request or changed context forces a non-incremental update, even if the client
		// asked for an incremental one.
		if (!currentRequest.isIncremental() || needFullUpdate || contextChanged || requestChanged)
		{
			buildNonIncrementalUpdate(contextInfo);
		}
		else
		{
			success = buildIncrementalUpdate(contextInfo);
		}
		return success;
	}

	private void sendUpdate() throws IOException
	{
		if (!stopped)
		{
			server.writeTo(outputBytes);
			// Orientation is sent only once per rotation change, after the frame that carries it.
			if (rotationChanged)
			{
				int direction = 2;
				switch (rotation)
				{
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						direction = 3;
						break;
					default:
						break;
				}
				server.onOrientationChanged((byte) direction);
				rotationChanged = false;
			}
		}
		else
		{
			Log.d(TAG, "Frame Buffer update Thread Exiting before sending FB Update");
		}

	}
	
	private void resetFlags()
	{
		// Per-pass state is cleared here, so each pass starts an empty message.
		needFullUpdate = false;
		partialUpdate = false;
		contextCount = 0;
		outputBytes.reset();
	}

	/**
	 * The actual virtual display capture happens in this method
	 * currentBuffer is cleared and passed to the frame capturer to obtain the frame in a ByteBuffer.
	 * The encoding buffer is switched to currentBuffer only if the frame has content changes.
	 */
	
	private void captureFrame()
	{
		currentBuffer.clear();
		// hasChanges gates change detection in buildIncrementalUpdate.
		hasChanges = frameCapturer.decodeFrame(width, height,
		        bytesPerPixel == PixelConfig.RGB565.bytesPerPixel ? 4 : 1, 
				currentBuffer, bigEndian);
		
		if (hasChanges)
		{
			//Switch the ByteBuffer if there are content changes only
			encodingBuffer = currentBuffer;
		}
	}

	/**
	 * Updates the current resolution of the framebuffer based on:
	 *  Current Resolution
	 *  Client's display configuration
	 *  Server's current resolution
	 *  Whether the resolution change requires full update
	 */
	private void updateResolution()
	{
        Point percentOfDisplay  = new Point();
        display.getRealSize(percentOfDisplay);
        this.realWidth = (short) percentOfDisplay.x;
        this.realHeight = (short) percentOfDisplay.y;

        synchronized (displayConfiguration)
        {
            int clientWidth = displayConfiguration.getWidthInPixel();
            int clientHeight = displayConfiguration.getHeightInPixel();

            int maxWidth = clientWidth;
            int maxHeight = clientHeight;

            // A client size of 0 means none was given. The fallback is either the real display
            // size or the current framebuffer size.
            if (maxWidth == 0 || maxHeight == 0)
            {
                if (useServerSize)
                {
                    maxWidth = this.realWidth;
                    maxHeight = this.realHeight;
                }
                else
                {
                    maxWidth = width;
                    maxHeight = height;
                    needFullUpdate = true;
                }
            }

            if (width != maxWidth || height != maxHeight)
            {
                Log.d(TAG, "Current Framebuffer resolution: " + width + "x " + height);
                needFullUpdate = true;
            }

            // Real and client aspect ratios decide which side to fit. Example: real 1080x1920
            // (0.5625) and client 800x480 (1.667) scale by height, giving 480 high and
            // round(480*0.5625) = 270 wide.
            double aspectRatio = (double)maxWidth / (double)maxHeight;
            scaleRatio = (double)this.realWidth / (double)this.realHeight;

            Log.d(TAG, "Client's Width : " + maxWidth + " Height : " + maxHeight);
            Log.d(TAG, "Server's Width : " + this.realWidth + " Height : " + this.realHeight);
            if (scaleRatio > aspectRatio)
            {
                //scale by width
                if (this.realWidth > maxWidth)
                {
                    width = maxWidth;
                    // Example: real 1920x1080 (1.778) and client 800x480 scale by width, giving
                    // 800 wide and round(800/1.778) = 450 high.
                    height = (short) Math.round(width / scaleRatio);
                }
                else
                {
                    width = this.realWidth ;
                    height = this.realHeight;
                }
            }
            else if (scaleRatio < aspectRatio)
            {
                //scale by height
                if (this.realWidth >= maxWidth)
                {
                    height = maxHeight;
                    width = (short) Math.round(height * scaleRatio);
                }
                else if (this.realHeight > maxHeight)
                {
                    height = maxHeight;
                    width = (short) Math.round(height * scaleRatio);
                }
                else
                {
                    width = this.realWidth;
                    height = this.realHeight;
                }
            }
            else
            {
                if (this.realWidth > maxWidth)
                {
                    width = maxWidth;
                    height = maxHeight;
                }
                else
                {
                    height = this.realHeight;
                    width = this.realWidth ;
                }
            }

			if (hsmlServer.matchesVersion(1, 2))
			{
				// For 1.2 the width is aligned to 32 pixels. Example: 270 leaves a remainder of
				// 14, giving 288 with down-scaling support and 256 without.
				if((width % 32) != 0)
				{
					int remainder = width % 32;
					if (displayConfiguration.getDownScalingSupport())
					{
						//round up
						width = (width + (32 - remainder));
					}
					else
					{
						//round down
						width = width - remainder;
					}
				}
			}
			else
			{
				//round down to an even width
				if (width % 2 != 0)
					width = width - 1;
			}

            // Any result other than the client's exact size forces a full update. That includes
            // the alignment above.
            if (width != maxWidth || height != maxHeight)
            {
                needFullUpdate = true;
            }
        }

		Log.d(TAG, "Scaled Framebuffer Resolution: " + width + "x " + height);
	}

	/**
	 * Finds the encoding that is supported by the client with the maximum priority 
	 */
	private void findUsableEncoding() 
	{
		// This picks the first client-enabled type in declaration order. If none is enabled, the
		// encoding is left unchanged.
		for(EncodingTypes encodingType: EncodingTypes.values()) 
		{
			if(encodingType.isClientSideEnabled())
			{
				encoding = encodingType;
				Log.i(TAG, "findUsableEncoding = "+encodingType);
				break;
			}
		}
	}
	
	public FBRequest getRequest()
	{
		return request;
	}

	public void setDisplayConfiguration (ClientDisplayConfiguration config)
	{
		displayConfiguration = config;
		int width = displayConfiguration.getWidthInPixel();
		int height = displayConfiguration.getHeightInPixel();

		// A client size of 0 falls back to the real display size for the HSML context.
		if (width == 0 || height == 0)
		{
			if (display == null)
			{
				display = server.getDisplay();
			}

			Point percentOfDisplay  = new Point();
			display.getRealSize(percentOfDisplay);
			width = percentOfDisplay.x;
			height = percentOfDisplay.y;
		}

		if (hsmlServer != null && hsmlServer.matchesVersion(0, 8))
			HsmlServer.updateContext(width, height);
	}

	
	public void setPixelFormat(PixelFormat format)
	{
		this.pixelFormat = format;
	}

	/**
	 * Updates the Blocking Context Information for the device
	 * A non-null list is sent with the next non-incremental update
	 * 
	 * @param blockingCtx
	 */

	public void setBlockingContext(List<AppRegion> blockingCtx)
	{
		synchronized (lock)
		{
			// A null list clears the pending blocking context but still marks the context as
			// changed.
			nativeContextPending = blockingCtx != null;
			Log.d(TAG, nativeContextPending ? "setBlockingContextInformation" : "clearBlockingContextInformation");
            this.nativeContextInfo = blockingCtx;
	        contextChanged = true;
        }
	}
	
	/**
	 * Updates the ContextInfo used by this thread
	 * A change of the context information triggers a full frame update
	 */

	public void updateContextInfo(List<AppRegion> screenContextInfo, boolean defaultContext)
	{
		Log.i(TAG, "Context Info updated: size :: " + screenContextInfo.size() + ", isDefaultContextInfo::" + defaultContext);
		if (lock != null)
		{
			synchronized (lock)
			{
				defaultContextInfo = defaultContext;
				if (contextInfo != null)
				{
					// The previous list is cleared in place, so a caller must not keep using a
					// list it passed earlier.
					contextInfo.clear();
					contextInfo = null;
				}
				if (hsmlServer != null && hsmlServer.matchesVersion(0, 8) && !defaultContext)
					HsmlServer.writeContextInfo (screenContextInfo);
				contextInfo = screenContextInfo;
				contextChanged = true;
			}
		}
	}

	/**
	 * Updates the configChanged flag, if the client changes the 
	 * Display configuration
	 * configChanged = true, will indicate updateResolution
	 */

	public void notifyDisplayConfig(boolean useServerSize)
	{
		Log.d(TAG, "Client Display Config Received");
		configChanged = true;
		this.useServerSize = useServerSize;
	}
	
	/**
	 * Updates the pixelConfigChanged flag, if the client changes the 
	 * Pixel format
	 */
	public void onPixelConfigChanged()
	{
		Log.d(TAG, "Pixel Config Changed");
		pixelConfigChanged = true;
	}
	
	/**
	 * Updates the encodingChanged flag, if the client changes the 
	 * Encoding types
	 */
	public void onEncodingChanged()
	{
		Log.d(TAG, "Encoding Changed");
		encodingChanged  = true;
	}

	public void requestStop()
	{
		Log.d(TAG, "Stopping Frame Buffer Update");
		stopped = true;
	}
	/**
	 * Releases all object handlers on exit/stop
	 */
	public void releaseResources()
	{
		currentRequest = null;
		request = null;
		pixelFormat = null;
		server = null;
		displayConfiguration = null;
		outputBytes = null;
		output = null;
		display = null;
		contextInfo = null;
		useServerSize = false;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	@Override
	public void run()
	{
		
		width = displayConfiguration.getWidthInPixel();
		height = displayConfiguration.getHeightInPixel();
		bigEndian = pixelFormat.isBigEndianSupported();
		display = server.getDisplay();
		rotation = display.getRotation();
		frameCapturer = new FrameBufferUpdater(server.getContext());

        Point percentOfDisplay  = new Point();
        display.getRealSize(percentOfDisplay);

		// A client size of 0 falls back to the real display size.
		if (width == 0 || height == 0)
		{
			width = percentOfDisplay.x;
			height = percentOfDisplay.y;
		}
		
		// Any size other than the real display size starts with a full update.
		if (width != percentOfDisplay.x || height != percentOfDisplay.y)
		{
			//Client's requested resolution!
			needFullUpdate = true;
		}

		if (hsmlServer.matchesVersion(1, 2))
		{
			hsmlServer.setClientSize((short) width, (short) height);
		}

		try
        {
			// This waits until the semaphore is free before the first pass, without holding it.
			semaphore.acquire();
			semaphore.release();
			while (!stopped)
			{
				checkConfigChanges();

				if (!hsmlServer.matchesVersion(1, 2))
				{
					captureFrame();
				}

				if (writeFrameBufferUpdate())
				{
					// The permit is taken before the final check so that no reconfiguration can
					// slip in between the check and the send. If anything changed after the update
					// was built, or a stop was requested, the built message is stale: it is
					// dropped and the permit is released. On the send path the permit is not
					// released here.
					semaphore.acquire();
					if (hasPendingUpdate() || stopped)
					{
						semaphore.release();
					}
					else
					{
						sendUpdate();
						// The reference frame only advances after an update is actually sent, so
						// changes in a dropped update are detected again on the next pass.
						swapBuffers();
					}
				}
				else
				{
					// Sleeping 16 ms is roughly one 60 Hz frame. It happens only when nothing was
					// built. An interrupt does not end the loop; only stopped does.
					sleepFrame();
				}
				resetFlags();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			server.onDisconnected();
		}
		finally
		{
			if(frameCapturer != null)
				frameCapturer.reset();
			
			try
			{
				outputBytes.close();
				outputBytes = null;
				output.close();
				output = null;
			}
			catch (IOException e)
			{
				Log.d(TAG, "Failed to close OutputStream");
			}
			// This runs on every exit path, including errors.
			hsmlServer.setVersion(0, 0);
		}
		Log.d(TAG, "Frame Buffer update Thread Exited");
	}
}
