/*
 * Wraps the Companion's getCredentialExceptionTypeToException as a bound Kotlin function reference
 * so it can be passed wherever a two-argument Function2 is expected. The untyped invoke casts both
 * arguments to String and forwards them to the typed overload, which calls the method on the
 * stored receiver.
 */
package credentials;

import androidx.credentials.exceptions.GetCredentialException;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReferenceImpl;

import androidx.credentials.playservices.controllers.CredentialProviderBaseController;

/**
 * CredentialExceptionMapper 负责异常映射。
 */
public final class CredentialExceptionMapper extends FunctionReferenceImpl implements Function2 {
    public CredentialExceptionMapper(final Object receiver) {
        // Arity 2 and the name and signature strings describe the referenced method; the receiver
        // becomes super.receiver and must be a Companion, or the cast in the typed invoke fails.
        super(2, receiver, CredentialProviderBaseController.Companion.class, "getCredentialExceptionTypeToException", "getCredentialExceptionTypeToException$credentials_play_services_auth_release(Ljava/lang/String;Ljava/lang/String;)Landroidx/credentials/exceptions/GetCredentialException;", 0);
    }

    @Override // Function2
    public Object invoke(final Object type, final Object message) {
        // A non-String argument throws ClassCastException here, before the mapping runs.
        return invoke((String) type, (String) message);
    }

    /**
     * 将外部类型与消息映射为 GetCredentialException。
     *
     * @param type 异常类型标识。
     * @param message 异常描述。
     * @return 映射后的异常实例。
     */
    public final GetCredentialException invoke(final String type, final String message) {
        return ((CredentialProviderBaseController.Companion) super.receiver).getCredentialExceptionTypeToException$credentials_play_services_auth_release(type, message);
    }
}
