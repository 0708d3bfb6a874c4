// Stand-in account server: signing a phone in from a signed-in app (the pairing queue).
// The app opens a pairing with the hash of a secret it shows in a QR code:
//   POST /v1/auth/pairing/start {secretHash} -> {pairId, expiresAt (ISO)}.
// The phone registers its X25519 key (POST /v2/auth/account/request {publicKey}) and asks to join
//   POST /v1/auth/pairing/request {pairId, secret, publicKey, deviceLabel} -> {confirmCode}
//   (404 when the pairing is gone or expired, 401 already_requested when another key asked first).
// The app polls GET /v1/auth/pairing/status?pairId= -> {state: waiting|requested|approved,
// requestedPublicKey, requestedDeviceLabel, confirmCode} (404 once cancelled), approves with
//   POST /v1/auth/account/response {publicKey, response} (the account key sealed to the phone's key)
// and closes it with POST /v1/auth/pairing/consume {pairId}: after an approval the state stays
// "approved", otherwise the pairing is gone. The phone's next /v2/auth/account/request then gets
// {state: "authorized", tokenEncrypted (its new token sealed to its key), response}.
// Devices: GET /v1/zenmerex/devices -> {devices: [{deviceId, label, via, linkedAt, revokedAt}]};
// POST /v1/zenmerex/devices/revoke {deviceId} signs the device out.
'use strict';
const crypto = require('node:crypto');
const nacl = require('tweetnacl');

module.exports = (app) => {
  const { db, HttpError } = app;
  db.pairings = db.pairings || {}; // pairId -> {pairId, accountId, secretHash, expiresAt, state, publicKey?, label?, confirmCode?}
  db.phoneKeys = db.phoneKeys || {}; // publicKey -> {publicKey, accountId?, response?, token?, label?, via, linkedAt?, revokedAt?}

  /** Ephemeral public key || nonce || box, sealed to [publicKey] (X25519, base64). */
  function sealTo(publicKey, plain) {
    const eph = nacl.box.keyPair();
    const nonce = nacl.randomBytes(24);
    const box = nacl.box(plain, nonce, Buffer.from(publicKey, 'base64'), eph.secretKey);
    return Buffer.concat([Buffer.from(eph.publicKey), Buffer.from(nonce), Buffer.from(box)]).toString('base64');
  }

  function pairingOf(account, pairId) {
    const p = db.pairings[pairId];
    if (!p || p.accountId !== account.id || p.expiresAt < Date.now()) throw new HttpError(404, 'pairing-not-found');
    return p;
  }

  app.route('POST', '/v1/auth/pairing/start', ({ account, body }) => {
    if (typeof body.secretHash !== 'string' || !body.secretHash) throw new HttpError(400, 'missing-secretHash');
    const pairId = crypto.randomUUID();
    const expiresAt = Date.now() + 120000;
    db.pairings[pairId] = { pairId, accountId: account.id, secretHash: body.secretHash, expiresAt, state: 'waiting' };
    app.save();
    return { pairId, expiresAt: new Date(expiresAt).toISOString() };
  });

  app.route('GET', '/v1/auth/pairing/status', ({ account, query }) => {
    const p = pairingOf(account, query.get('pairId'));
    return { state: p.state, requestedPublicKey: p.publicKey || null, requestedDeviceLabel: p.label || null, confirmCode: p.confirmCode || null };
  });

  app.route('POST', '/v1/auth/pairing/request', ({ body }) => {
    const p = db.pairings[body.pairId];
    if (!p || p.expiresAt < Date.now() || p.state === 'approved') throw new HttpError(404, 'pairing-not-found');
    const hash = crypto.createHash('sha256').update(String(body.secret || ''), 'utf8').digest('base64url');
    if (hash !== p.secretHash) throw new HttpError(404, 'pairing-not-found');
    if (!body.publicKey) throw new HttpError(400, 'missing-publicKey');
    if (p.publicKey && p.publicKey !== body.publicKey) throw new HttpError(401, 'already_requested');
    if (!p.publicKey) {
      Object.assign(p, { state: 'requested', publicKey: body.publicKey, label: body.deviceLabel || null,
        confirmCode: String(crypto.randomInt(0, 1000000)).padStart(6, '0') });
      const k = db.phoneKeys[body.publicKey] || (db.phoneKeys[body.publicKey] = { publicKey: body.publicKey });
      Object.assign(k, { label: p.label, via: 'pairing', pairId: p.pairId });
      app.save();
    }
    return { confirmCode: p.confirmCode };
  }, true);

  app.route('POST', '/v2/auth/account/request', ({ body }) => {
    if (!body.publicKey) throw new HttpError(400, 'missing-publicKey');
    const k = db.phoneKeys[body.publicKey] || (db.phoneKeys[body.publicKey] = { publicKey: body.publicKey, via: 'link' });
    app.save();
    if (!k.accountId || k.revokedAt) return { state: 'requested' };
    if (!k.token) { k.token = app.newToken(k.accountId); app.save(); }
    return { state: 'authorized', tokenEncrypted: sealTo(k.publicKey, Buffer.from(k.token, 'utf8')), response: k.response };
  }, true);

  app.route('POST', '/v1/auth/account/response', ({ account, body }) => {
    const k = db.phoneKeys[body.publicKey];
    if (!k) throw new HttpError(404, 'not-found');
    if (k.accountId) throw new HttpError(409, 'already-authorized');
    Object.assign(k, { accountId: account.id, response: body.response, linkedAt: Date.now() });
    const p = k.pairId && db.pairings[k.pairId];
    if (p && p.accountId === account.id) p.state = 'approved';
    app.save();
  });

  app.route('POST', '/v1/auth/pairing/consume', ({ account, body }) => {
    const p = pairingOf(account, body.pairId);
    if (p.state !== 'approved') delete db.pairings[p.pairId];
    app.save();
  });

  app.route('GET', '/v1/zenmerex/devices', ({ account }) => ({
    devices: Object.values(db.phoneKeys).filter((k) => k.accountId === account.id)
      .map((k) => ({ deviceId: k.publicKey, label: k.label || null, via: k.via, linkedAt: k.linkedAt, revokedAt: k.revokedAt || null })),
  }));

  app.route('POST', '/v1/zenmerex/devices/revoke', ({ account, body }) => {
    const k = db.phoneKeys[body.deviceId];
    if (!k || k.accountId !== account.id) throw new HttpError(404, 'device-not-found');
    k.revokedAt = Date.now();
    if (k.token) delete db.tokens[k.token];
    app.save();
  });
};
