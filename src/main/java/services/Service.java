package services;

/**
 * What ServiceProvider hands out. Nothing in the app uses a service, so it declares no members.
 */
public interface Service {
}
