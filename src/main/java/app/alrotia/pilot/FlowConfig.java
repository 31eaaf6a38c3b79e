/*
 * Holds the Base64 RSA modulus that Beta.validate decodes and requires to be exactly 256 bytes
 * with its top bit set.
 */
package app.alrotia.pilot;

/** 会话签名校验所用的公钥配置。 */
final class FlowConfig {
    static final boolean ONLINE = true;
    static final String KEY = "xL4+Eu/uEgIgGobUTroCAIVkIbsO1bxhjOkGLI5W+2jAQTRJT4+uAIE6sfJ2dw35UK21TtErXJCZ8oJdg/7D/J9ZVnHJWJbAnZ96E2ZMA1jRZCUiLVxUHuF2tunTy8+k3XkIvxD9ltfur8svP52js45yAdSOwEmh/UBpvzkbfhJEHEmBDSFDOFAwrz+faio2GT5HOmQRFmmnwWB2MIZqZwVw9G27vt74ZUJqe+Q7Q5wpPe3LRLW3ylunugz34WYM2FjNhBcQdg4ubfOwXd3pp4RjfzSWf1nbIwoVb9Fk2E3r2Uo2qMnYtDJ5lPO5E2zAIDYG8ebEHdOg9naX2/djsQ==";
}
