package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SoundPlayerTest {

	@Test
	public void aSoundThatCannotBeMadeStaysSilentAndKeepsAVolume() {
		SoundPlayer sound = new SoundPlayer(null, new String[] { "sounds/none.wav" }, "audio/wav");
		sound.reset(0);
		sound.play(0);
		sound.loop(0);
		sound.pause(0);
		sound.resume(0);
		sound.stop(0);
		// the board sets the volume of effect 0 on every turn
		assertNotNull(sound.getPlayer(0).getControl("VolumeControl"));
	}
}
