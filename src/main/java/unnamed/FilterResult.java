package unnamed;

/**
 * A result, and whether it passed the filter.
 */
public class FilterResult<R, F> {

    private final R result;
    /**
     * ResultFilterFactory uses a Boolean here, where true means the result passed.
     */
    private final F filter;

    public FilterResult(R result, F filter) {
        this.result = result;
        this.filter = filter;
    }

    public R getResult() {
        return result;
    }

    public F getFilter() {
        return filter;
    }
}
