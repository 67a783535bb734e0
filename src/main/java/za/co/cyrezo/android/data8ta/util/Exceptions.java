/*
 * Groups checked exception types, each a static nested subclass of Exception with a no-argument
 * constructor and a message constructor. None adds fields or behaviour beyond a serialVersionUID
 * of 1. Because they are checked, a method that throws one must declare it, and its callers must
 * catch it or declare it in turn. Callers tell failures apart by the type they catch, not by the
 * message.
 */
package za.co.cyrezo.android.data8ta.util;

public class Exceptions {

    public static class EmailAddressRegisteredException extends Exception {
        /**
         * A fixed version id means the serialized form does not rely on a computed default, which
         * can shift when the class changes.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Leaves the message null, so getMessage returns null on instances built this way.
         */
        public EmailAddressRegisteredException() {
        }

        /**
         * The text is passed to Exception and returned by getMessage.
         */
        public EmailAddressRegisteredException(String message) {
            super(message);
        }
    }

    public static class MsisdnUndefinedException extends Exception {
        private static final long serialVersionUID = 1L;

        public MsisdnUndefinedException() {
        }

        public MsisdnUndefinedException(String message) {
            super(message);
        }
    }

    public static class LoginRequiredException extends Exception {
        private static final long serialVersionUID = 1L;

        public LoginRequiredException() {
        }

        public LoginRequiredException(String message) {
            super(message);
        }
    }

    public static class MsisdnProtectedException extends Exception {
        private static final long serialVersionUID = 1L;

        public MsisdnProtectedException() {
        }

        public MsisdnProtectedException(String message) {
            super(message);
        }
    }

    public static class MsisdnUnprotectedException extends Exception {
        private static final long serialVersionUID = 1L;

        public MsisdnUnprotectedException() {
        }

        public MsisdnUnprotectedException(String message) {
            super(message);
        }
    }

    public static class OldContextException extends Exception {
        private static final long serialVersionUID = 1L;

        public OldContextException() {
        }

        public OldContextException(String message) {
            super(message);
        }
    }

    public static class UserOffNetException extends Exception {
        private static final long serialVersionUID = 1L;

        public UserOffNetException() {
        }

        public UserOffNetException(String message) {
            super(message);
        }
    }

    public static class BusinessException extends Exception {
        private static final long serialVersionUID = 1L;

        public BusinessException() {
        }

        public BusinessException(String message) {
            super(message);
        }
    }

    public static class TechnicalException extends Exception {
        private static final long serialVersionUID = 1L;

        public TechnicalException() {
        }

        public TechnicalException(String message) {
            super(message);
        }
    }

    public static class No8taSimException extends Exception {
        private static final long serialVersionUID = 1L;

        public No8taSimException() {
        }

        public No8taSimException(String message) {
            super(message);
        }
    }

}
