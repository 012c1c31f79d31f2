package seven.turkish.music.sh;

import android.widget.Toast;

// Anonymous inner class for Runnable
final class Audio44554$19 implements Runnable {
    final Audio44554 audio;

    Audio44554$19(Audio44554 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, and the failure is reported only as a long toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
