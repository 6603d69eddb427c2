/*
 * Declares an empty public class with no fields or methods.
 */
package ads.manager;

public class RewardedPlaceholder {
}
