// Stand-in for a 360 (spatial) audio engine, which no registry serves. It holds only the members
// that Player_ExoPlayer calls and keeps the values it is handed; it renders no audio. toString
// tells what it holds.
package spatialaudio;

import java.util.Arrays;

public final class SpatialAudioEngine
{
	private final int channelMode;
	private final int latencyMode;
	private int channelIndex;
	private int latencyMs;
	private float[] headRotation = { 0, 0, 0, 1 };
	private boolean positionTracking;
	private boolean focusEnabled;
	private float offFocusLevel;
	private float focusWidth;
	private float[] focusRotation = { 0, 0, 0, 1 };
	private boolean released;

	public SpatialAudioEngine(int channelMode, int latencyMode)
	{
		this.channelMode = channelMode;
		this.latencyMode = latencyMode;
	}

	public void setChannelIndex(int channelIndex) { this.channelIndex = channelIndex; }
	public void setLatencyMs(int latencyMs) { this.latencyMs = latencyMs; }
	public void setHeadRotation(float x, float y, float z, float w) { headRotation = new float[] { x, y, z, w }; }
	public void setPositionTracking(boolean enabled) { positionTracking = enabled; }
	public void setFocusEnabled(boolean enabled) { focusEnabled = enabled; }
	public void setFocusProperties(float offFocusLevel, float focusWidth) { this.offFocusLevel = offFocusLevel; this.focusWidth = focusWidth; }
	public void setFocusRotation(float x, float y, float z, float w) { focusRotation = new float[] { x, y, z, w }; }
	public void release() { released = true; }

	@Override
	public String toString()
	{
		return "channelMode=" + channelMode + " latencyMode=" + latencyMode + " channelIndex=" + channelIndex
				+ " latencyMs=" + latencyMs + " head=" + Arrays.toString(headRotation) + " positionTracking=" + positionTracking
				+ " focus=" + focusEnabled + " offFocusLevel=" + offFocusLevel + " focusWidth=" + focusWidth
				+ " focusRotation=" + Arrays.toString(focusRotation) + " released=" + released;
	}
}
