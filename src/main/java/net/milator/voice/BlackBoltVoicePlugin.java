package net.milator.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.milator.BlackBoltPower;

@ForgeVoicechatPlugin
public final class BlackBoltVoicePlugin implements VoicechatPlugin {

	/**
	 * Holds one decoding session per speaking player; every access goes through this plugin's
	 * synchronized methods.
	 */
	private final HashMap<UUID, Breath> speakers = new HashMap<>();

	@Override
	public String getPluginId() {
		return "sbs_black_bolt";
	}

	@Override
	public void registerEvents(EventRegistration events) {
		BlackBoltPower.voicePluginLoaded = true;

		events.registerEvent(MicrophonePacketEvent.class, this::microphone);
		events.registerEvent(PlayerDisconnectedEvent.class, event -> this.close(event.getPlayerUuid()));
		events.registerEvent(VoicechatServerStoppedEvent.class, event -> this.closeAll());
	}

	/**
	 * Removing the session before closing it means a later packet from this speaker builds a fresh
	 * session instead of reaching a closed decoder.
	 */
	private synchronized void close(UUID speaker) {
		Breath breath = this.speakers.remove(speaker);
		if (breath != null)
			breath.close();
	}

	private synchronized void closeAll() {
		this.speakers.values().forEach(Breath::close);
		this.speakers.clear();
	}

	/**
	 * Reuses the stored session only while it holds the very same inbox object; otherwise the old
	 * decoder is closed and replaced, so no utterance state carries over to a new inbox.
	 */
	private synchronized Breath session(UUID speaker, AtomicInteger inbox, VoicechatApi api) {
		Breath breath = this.speakers.get(speaker);

		if (breath != null && breath.inbox == inbox)
			return breath;

		this.close(speaker);
		breath = new Breath(inbox, api.createDecoder());
		this.speakers.put(speaker, breath);
		return breath;
	}

	private void microphone(MicrophonePacketEvent event) {
		VoicechatConnection connection = event.getSenderConnection();
		if (connection == null || connection.isDisabled() || event.isCancelled())
			return;

		UUID speaker = connection.getPlayer().getUuid();
		AtomicInteger inbox = BlackBoltPower.microphone(speaker);
		byte[] packet = event.getPacket().getOpusEncodedData();

		// A missing inbox or an empty packet ends the speaker's session and frees its decoder.
		if (inbox == null || packet == null || packet.length == 0) {
			this.close(speaker);
			return;
		}

		this.session(speaker, inbox, event.getVoicechat())
				.accept(packet, event.getPacket().isWhispering(), System.nanoTime());
	}

	private static final class Breath {

		final AtomicInteger inbox;
		final OpusDecoder decoder;

		/**
		 * Nanosecond time of the last packet loud enough to count as voice.
		 */
		long lastVoiced;
		/**
		 * Highest level already written to the inbox during the current utterance; 0 means none
		 * yet.
		 */
		int emitted;
		/**
		 * The level seen in the latest loud packets, and how many of those packets in a row
		 * carried it.
		 */
		int candidate;
		int consecutive;
		boolean closed;

		Breath(AtomicInteger inbox, OpusDecoder decoder) {
			this.inbox = inbox;
			this.decoder = decoder;
		}

		/**
		 * Closing twice is harmless, so the per-speaker and shutdown paths can both reach the same
		 * session.
		 */
		synchronized void close() {
			if (!this.closed) {
				this.closed = true;
				this.decoder.close();
			}
		}

		synchronized void accept(byte[] packet, boolean whisper, long now) {
			if (this.closed)
				return;

			short[] samples = this.decoder.decode(packet);

			if (samples == null || samples.length == 0)
				return;

			long energy = 0;

			// mean square of the decoded samples
			for (short sample : samples)
				energy += (long) sample * sample;

			// Integer division: samples 100 and -300 give (10000 + 90000) / 2 = 50000.
			energy /= samples.length;

			// a pause longer than 320 ms starts a new utterance
			if (now - this.lastVoiced > 320_000_000L) {
				this.emitted = 0;
				this.consecutive = 0;
			}

			// Quiet packets break the run of matching levels but leave lastVoiced alone, so the
			// pause timer keeps running.
			if (energy < 6400L) {
				this.consecutive = 0;
				return;
			}

			this.lastVoiced = now;

			// Whispering always gives level 1; otherwise an energy of 1,000,000 lies between the
			// two bounds and gives 2.
			int wave = whisper || energy < 902500L
					? 1
					: energy >= 53290000L ? 3 : 2;

			if (this.candidate != wave) {
				this.candidate = wave;
				this.consecutive = 0;
			}

			// A level counts only after two loud packets in a row carry it.
			if (++this.consecutive < 2)
				return;

			// Within one utterance only rises are reported: after 3 is emitted, 1 and 2 are
			// dropped until a long pause resets emitted.
			if (wave <= this.emitted)
				return;

			this.emitted = wave;
			// Merging with max means a lower level never replaces a higher one already in the
			// inbox.
			this.inbox.accumulateAndGet(wave, Math::max);
		}
	}
}
