package mitalor.aip.app.client.android;

// How the screens talk to CoreService (implemented by CoreService.coreBinder).
interface ICoreServiceRemote {
    String getCounterAsString();
    String getStatus();
    void sendWatchdogOverTCP();
    String[] getEvents();
    List<String> getEventsDetails(String eventID);
    void setNotificationState(String notificationId, String newState);
    void setupCodeChanged(String setupCode);
    void deleteMessagingProcess(String ID);
    void updateSettings(String serverAddress, String loginId, String ringtone, String setupCode, boolean vibrationActive, boolean soundActive, boolean loggingActive);
    String[] getSettings();
    void markMessagingProcessAsRead(String notificationID);
    String getConnectionState();
    void notifyListActivityResumed();
    void clearList();
}
