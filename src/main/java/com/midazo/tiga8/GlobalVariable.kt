/*
 * gweb_id and fromWhere open and fill the fifth field of the keys string that is sealed for
 * MainActivity. For example, RegisterActivityTest expects "1**neo**secret1****android**…" after
 * decrypting it.
 */
package com.midazo.tiga8

// What every request to the game portal carries
class GlobalVariable {
    val gweb_id = "1"
    val fromWhere = "android"
    // The portal's RSA public key (base64 X.509); the keys handed to MainActivity are encrypted with it
    val pubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1Nwdw2f6wOpLoYDiVfSZ2wcP6fpbwdHZXj+ahKBu7hMVM9ZpHZdXCkKyEUjlhoViwryoAAWAdbOOTyhyfh8MIzl/tk42gtURyRlupNmVC7Yv0xVgQ1G75eQf/O2LMkdTionBa3yVhXSV3HjmnBP9VLt7hCXo4vHl3i8ywv10AOEzeo5bjRIZhr1NJ6o55sfq+T2N5vXpILxKz4gmwIrQyDBWWrZZwTvTbOn4hkwf6oQ4TWu4Yfgip1rNoy5qx+ghnYUSWh44ooRqjPZ+3NI3uIokkToPfH2P7i1Q0ULM//xDPYFmVG5dPH0nVXMSAUSJCV/ehiF5f3fnGu0Um0HTuwIDAQAB"
}
