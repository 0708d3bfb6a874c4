// Stand-in account server: sign-in, features, profile, account settings, kv.
'use strict';
const crypto = require('node:crypto');

const ED25519_SPKI = Buffer.from('302a300506032b6570032100', 'hex');
const CONTENT_KEY_PREFIX = Buffer.from('Happy content key v1\0', 'utf8');

function verify(publicKey, message, signature) {
  if (publicKey.length !== 32 || signature.length !== 64) return false;
  const key = crypto.createPublicKey({ key: Buffer.concat([ED25519_SPKI, publicKey]), format: 'der', type: 'spki' });
  return crypto.verify(null, message, key, signature);
}

function b64(s, name, HttpError) {
  if (typeof s !== 'string' || !s) throw new HttpError(400, 'missing-' + name);
  return Buffer.from(s, 'base64');
}

module.exports = (app) => {
  const { db, HttpError } = app;

  app.route('GET', '/v1/features', () => ({
    features: {
      sharing: { contentKeys: { enabled: true } },
      social: { friends: { enabled: true } },
    },
  }), true);

  // Challenge-response sign-in; an unknown key makes an account when it brings a valid invite.
  app.route('POST', '/v1/auth', ({ body }) => {
    const publicKey = b64(body.publicKey, 'publicKey', HttpError);
    if (!verify(publicKey, b64(body.challenge, 'challenge', HttpError), b64(body.signature, 'signature', HttpError))) {
      throw new HttpError(401, 'invalid-signature');
    }
    let contentPublicKey = null;
    if (body.contentPublicKey) {
      const cpk = b64(body.contentPublicKey, 'contentPublicKey', HttpError);
      const sig = b64(body.contentPublicKeySig, 'contentPublicKeySig', HttpError);
      if (!verify(publicKey, Buffer.concat([CONTENT_KEY_PREFIX, cpk]), sig)) throw new HttpError(401, 'invalid-content-key');
      contentPublicKey = body.contentPublicKey;
    }
    const contentPublicKeySig = contentPublicKey ? body.contentPublicKeySig : null;
    const id = publicKey.toString('base64url');
    let account = db.accounts[id];
    if (!account) {
      if (!body.invite) throw new HttpError(403, 'signup-disabled');
      const invite = db.invites[body.invite];
      if (!invite) throw new HttpError(400, 'invite-invalid');
      if (invite.usedAt) throw new HttpError(400, 'invite-used');
      if (invite.expiresAt < Date.now()) throw new HttpError(400, 'invite-expired');
      invite.usedAt = Date.now();
      invite.usedBy = id;
      account = db.accounts[id] = {
        id, publicKey: body.publicKey, contentPublicKey, contentPublicKeySig, createdAt: Date.now(),
        profile: { firstName: null, lastName: null, username: null, avatar: null },
        settings: null, settingsVersion: 0, kv: {}, updateSeq: 0,
      };
    } else if (contentPublicKey) {
      account.contentPublicKey = contentPublicKey;
      account.contentPublicKeySig = contentPublicKeySig;
    }
    return { success: true, token: app.newToken(id) };
  }, true);

  function profileOf(account) {
    return Object.assign({ id: account.id, timestamp: Date.now() }, account.profile);
  }

  // A name, username or photo change reaches the people who list the account (routes/people.js).
  function tellPeople(account) {
    for (const id of Object.keys(((db.people || {}).relations || {})[account.id] || {})) app.update(id, { t: 'people-friends' });
  }

  app.route('GET', '/v1/account/profile', ({ account }) => profileOf(account));

  app.route('POST', '/v1/account/profile', ({ account, body }) => {
    const changed = {};
    for (const k of ['firstName', 'lastName']) {
      if (k in body) changed[k] = account.profile[k] = body[k] == null ? null : String(body[k]);
    }
    app.save();
    app.update(account.id, Object.assign({ t: 'update-account', id: account.id }, changed));
    tellPeople(account);
    return profileOf(account);
  });

  app.route('POST', '/v1/account/username', ({ account, body }) => {
    const name = String(body.username || '').trim().replace(/^@/, '').toLowerCase();
    if (!/^[a-z0-9_-]{3,32}$/.test(name)) throw new HttpError(400, 'invalid-username');
    const taken = Object.values(db.accounts).some((a) => a.id !== account.id && a.profile.username === name);
    if (taken) throw new HttpError(409, 'username-taken');
    account.profile.username = name;
    app.save();
    app.update(account.id, { t: 'update-account', id: account.id, username: name });
    tellPeople(account);
    return profileOf(account);
  });

  // The avatar comes as base64 image bytes and is served back from its own url.
  app.route('POST', '/v1/account/avatar', ({ account, body, req }) => {
    const bytes = body.data ? Buffer.from(body.data, 'base64') : null;
    if (bytes && !bytes.length) throw new HttpError(400, 'empty-avatar');
    if (bytes) {
      account.avatarData = bytes.toString('base64');
      account.avatarMime = body.mime || 'image/jpeg';
      const photoId = crypto.randomBytes(8).toString('hex');
      account.profile.avatar = { id: photoId, url: `http://${req.headers.host}/v1/avatars/${account.id}/${photoId}` };
    } else {
      delete account.avatarData;
      account.profile.avatar = null;
    }
    app.save();
    app.update(account.id, { t: 'update-account', id: account.id, avatar: account.profile.avatar });
    tellPeople(account);
    return profileOf(account);
  });

  app.route('GET', '/v1/avatars/:id/:photo', ({ params }) => {
    const a = db.accounts[params.id];
    if (!a || !a.avatarData) throw new HttpError(404, 'not-found');
    return { bytes: Buffer.from(a.avatarData, 'base64'), mime: a.avatarMime };
  }, true);

  app.route('DELETE', '/v1/account', ({ account }) => {
    for (const [t, id] of Object.entries(db.tokens)) if (id === account.id) delete db.tokens[t];
    for (const s of Object.values(db.sessions)) {
      if (s.accountId === account.id) { delete db.sessions[s.id]; delete db.messages[s.id]; }
    }
    delete db.accounts[account.id];
    app.save();
  });

  // Account settings: one sealed value with a version; a stale version gets 409 and the current one.
  app.route('GET', '/v1/account/settings', ({ account }) => ({
    settings: account.settings, settingsVersion: account.settingsVersion,
  }));

  app.route('POST', '/v1/account/settings', ({ account, body }) => {
    if (body.expectedVersion !== account.settingsVersion) {
      throw new HttpError(409, 'version-mismatch', {
        success: false, currentVersion: account.settingsVersion, currentSettings: account.settings,
      });
    }
    account.settings = body.settings == null ? null : String(body.settings);
    account.settingsVersion += 1;
    app.save();
    app.update(account.id, {
      t: 'update-account', id: account.id, settings: { value: account.settings, version: account.settingsVersion },
    });
    return { success: true, version: account.settingsVersion };
  });

  // kv: opaque values with versions; a batch is written whole or refused whole with 409.
  app.route('GET', '/v1/kv', ({ account, query }) => {
    const prefix = query.get('prefix') || '';
    const limit = Math.min(Number(query.get('limit') || 1000), 1000);
    const items = Object.keys(account.kv).filter((k) => k.startsWith(prefix)).sort().slice(0, limit)
      .map((key) => ({ key, value: account.kv[key].value, version: account.kv[key].version }));
    return { items };
  });

  app.route('GET', '/v1/kv/:key', ({ account, params }) => {
    const row = account.kv[params.key];
    if (!row) throw new HttpError(404, 'not-found');
    return { key: params.key, value: row.value, version: row.version };
  });

  app.route('POST', '/v1/kv', ({ account, body }) => {
    const mutations = Array.isArray(body.mutations) ? body.mutations : [];
    if (!mutations.length || mutations.length > 100) throw new HttpError(400, 'invalid-mutations');
    const errors = [];
    for (const m of mutations) {
      const row = account.kv[m.key];
      const current = row ? row.version : -1;
      if (typeof m.key !== 'string' || m.version !== current) {
        errors.push({ key: m.key, value: row ? row.value : null, version: current });
      }
    }
    if (errors.length) throw new HttpError(409, 'version-mismatch', { errors });
    const results = [];
    for (const m of mutations) {
      if (m.value == null) {
        delete account.kv[m.key];
        results.push({ key: m.key, version: -1 });
      } else {
        const version = m.version + 1;
        account.kv[m.key] = { value: String(m.value), version };
        results.push({ key: m.key, version });
      }
    }
    app.save();
    app.update(account.id, { t: 'kv-batch-update', changes: results });
    return { success: true, results };
  });
};
