// Stands in for the node's tunnel identity module: keeps this computer's identity in the identity
// file, making one when there is none: an Ed25519 key (publicKey, secretKey), the node id taken from
// it (the first 26 characters of lowercase base32 of SHA-256 of the key, as ContourPairing.nodeIdOf
// reads it) and the pin (SHA-256 of the key's SPKI) that NodeTunnelAgent.publicIdentity hands on.
import fs from 'node:fs';
import path from 'node:path';
import crypto from 'node:crypto';

const alphabet = 'abcdefghijklmnopqrstuvwxyz234567';

function base32(bytes) {
  let out = '', bits = 0, value = 0;
  for (const b of bytes) {
    value = ((value << 8) | b) & 0xffff; bits += 8;
    while (bits >= 5) { out += alphabet[(value >>> (bits - 5)) & 31]; bits -= 5; }
  }
  return out;
}

export function loadOrCreateIdentity(file) {
  try {
    const o = JSON.parse(fs.readFileSync(file, 'utf8'));
    if (/^[a-z2-7]{26}$/.test(o.nodeId) && o.publicKey && o.pin) return o;
  } catch (e) { /* none yet */ }
  const { publicKey, privateKey } = crypto.generateKeyPairSync('ed25519');
  const spki = publicKey.export({ type: 'spki', format: 'der' });
  const raw = spki.subarray(spki.length - 32);
  const identity = {
    nodeId: base32(crypto.createHash('sha256').update(raw).digest()).slice(0, 26),
    publicKey: raw.toString('base64'),
    secretKey: privateKey.export({ type: 'pkcs8', format: 'der' }).toString('base64'),
    pin: crypto.createHash('sha256').update(spki).digest('base64'),
  };
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, JSON.stringify(identity));
  return identity;
}
