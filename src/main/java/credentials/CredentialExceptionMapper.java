package credentials;

import O.i_2;

import R3.p_2;

import S3.l_2;

/**
 * CredentialExceptionMapper 负责异常映射。
 */
public final class CredentialExceptionMapper extends l_2 implements p_2 {
    public CredentialExceptionMapper(final Object receiver) {
        // The arity of 2 matches invoke(type, message). The base class holds the receiver, which
        // invoke casts back.
        super(2, receiver, T.a_2.a_3.class, "getCredentialExceptionTypeToException", "getCredentialExceptionTypeToException$credentials_play_services_auth(Ljava/lang/String;Ljava/lang/String;)Landroidx/credentials/exceptions/GetCredentialException;", 0);
    }

    @Override // R3.p_2
    public Object invoke(final Object type, final Object message) {
        // Both arguments are cast to String, so a non-String argument throws ClassCastException.
        return invoke((String) type, (String) message);
    }

    /**
     * 将外部类型与消息映射为 GetCredentialException。
     *
     * @param type 异常类型标识。
     * @param message 异常描述。
     * @return 映射后的异常实例。
     */
    public final i_2 invoke(final String type, final String message) {
        return ((T.a_2.a_3) super.b).b(type, message);
    }
}
