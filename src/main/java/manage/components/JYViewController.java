package manage.components;

/**
 * Controller type kept by UIViewBaseController; it has no behaviour.
 */
public class JYViewController {
}
