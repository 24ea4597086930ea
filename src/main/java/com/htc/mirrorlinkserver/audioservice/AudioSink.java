/*
 * Audio output target that takes indexed buffers, a mode value and a start signal.
 */
package com.htc.mirrorlinkserver.audioservice;

import java.nio.ByteBuffer;

public interface AudioSink 
{
	public void writeAudio(ByteBuffer data, int index);
	public void setMode(int value);
	public void start2();
	
}
