package app.presenter.view;

/**
 * The notification list screen, which holds one NotificationFragment per kind of notification.
 */
public interface INotificationListView {
}
