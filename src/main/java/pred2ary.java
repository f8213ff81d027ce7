/**
 * Second entry point that also forwards its arguments to cohen.app.Pred2ary.main.
 */
public class pred2ary {
    public static final void main(String[] args) {
	cohen.app.Pred2ary.main(args);
    }
}
