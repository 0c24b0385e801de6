/*
 * Stand-in for the map SDK's internal navigation manager (com.nokia.maps.NavigationManagerImpl):
 * only its voice output, whose text notifier lets listeners correct a guidance text before it is
 * spoken.
 */
package com.nokia.maps;

public class NavigationManagerImpl {

    private static final NavigationManagerImpl instance = new NavigationManagerImpl();
    private final VoiceOutput voiceOutput = new VoiceOutput();

    public static NavigationManagerImpl getInstance() {
        return instance;
    }

    public VoiceOutput getVoiceOutput() {
        return voiceOutput;
    }

    public static class VoiceOutput {
        public final ChangeNotifier textNotifier = new ChangeNotifier();
    }
}
