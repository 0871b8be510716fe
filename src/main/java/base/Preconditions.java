package base;

public final class Preconditions
{
    /**
     * {@code obj}의 값이 {@code null}이면, 결과적으로 {@code NullPointerException}를 발생시킵니다.
     * @param message {@code obj}의 값이 null인 경우, {@code toString()} 메소드를 통해
     * 문자열로 변환한 메시지
     * @return {@code obj}의 값
     */
    public static <T> T requireNonNull(T obj, Object message)
    {
        if (obj == null)
        {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    /**
     * {@code expression}이 {@code true}가 아닌 경우, {@code IllegalArgumentException}을 발생시킵니다.
     * @param errorMessage {@code expression}이 {@code false}인 경우, {@code toString()} 메소드를
     * 통해 문자열로 변환한 메시지
     */
    public static void checkArgument(boolean expression, Object errorMessage)
    {
        // Throws only when expression is false; the message is converted only then.
        if (! expression)
        {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}
