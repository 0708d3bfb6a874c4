// Stands in for the node's tunnel identity module: keeps this computer's node id (26 characters
// of lowercase base32) in the identity file, making one when there is none.
import fs from 'node:fs';
import path from 'node:path';
import crypto from 'node:crypto';

export function loadOrCreateIdentity(file) {
  try {
    const id = JSON.parse(fs.readFileSync(file, 'utf8')).nodeId;
    if (/^[a-z2-7]{26}$/.test(id)) return { nodeId: id };
  } catch (e) { /* none yet */ }
  const alphabet = 'abcdefghijklmnopqrstuvwxyz234567';
  const nodeId = [...crypto.randomBytes(26)].map((b) => alphabet[b & 31]).join('');
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, JSON.stringify({ nodeId }));
  return { nodeId };
}
