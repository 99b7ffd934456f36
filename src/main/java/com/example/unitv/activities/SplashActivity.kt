/*
 * Decides where the app goes at launch from the login state saved in the "UnitVPrefs" preferences,
 * showing an animated loader meanwhile. With no saved login it routes to the login screen.
 * Otherwise it checks the account against the saved base URL, and if that check cannot finish it
 * asks DnsChecker for a base URL and then opens the main screen. Every route ends in a helper that
 * starts a fresh task and finishes this activity, while applyBaseUrl keeps RetrofitClient and the
 * stored "baseUrl" in step.
 */
package com.example.unitv.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.models.UserApiResponse
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.DnsChecker
import com.google.gson.Gson
import java.util.Date
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the coroutine starts; every helper below reads or writes it, so
     * none of them may run earlier.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        // Hides the status and navigation bars; immersive sticky lets them show briefly on a swipe
        // and then hide again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_splash)

        val gifImageView = findViewById<ImageView>(R.id.gifLoader)
        Glide.with(this)
            .asGif()
            .load(R.drawable.loader)
            .into(gifImageView)

        sharedPreferences = getSharedPreferences("UnitVPrefs", MODE_PRIVATE)

        // lifecycleScope runs this on the main thread and cancels it when the activity is
        // destroyed, which lets checkSavedDns suspend on the network call and still show Toasts.
        lifecycleScope.launch {
            val isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false)
            val savedUsername = sharedPreferences.getString("username", null)
            val savedPassword = sharedPreferences.getString("password", null)
            val savedBaseUrl = sharedPreferences.getString("baseUrl", null)

            // --- Sem login salvo: não conecta agora; aguarda o login do usuário ---
            if (!isLoggedIn || savedUsername.isNullOrEmpty() || savedPassword.isNullOrEmpty()) {
                Log.d("SplashCheck", "Nenhum login salvo. Navegando para LoginActivity.")
                navigateToLoginAfterDelay()
                return@launch
            }

            // --- Com login salvo: tenta validar a DNS salva ---
            if (!savedBaseUrl.isNullOrBlank()) {
                // A false result means an HTTP failure, an empty body or an exception, so control
                // falls through to the DnsChecker fallback below.
                val ok = checkSavedDns(savedUsername, savedPassword, savedBaseUrl)
                if (ok) return@launch  // validou a DNS salva e já decidiu o destino — não segue aqui
            } else {
                Log.d("SplashCheck", "Sem DNS salva. Vai tentar DnsChecker.")
            }

            // --- Fallback: DNS salva inválida/inexistente → deixa o DnsChecker achar a DNS ---
            DnsChecker.checkAndUpdateDns(sharedPreferences) { resolvedBaseUrl ->
                lifecycleScope.launch {
                    applyBaseUrl(resolvedBaseUrl)
                    navigateToMainAfterDelay()
                }
            }
        }
    }

    /**
     * Valida a DNS salva usando as credenciais salvas. Se bem-sucedido, dispara o DnsChecker
     * para revalidar a DNS. Retorna:
     *  - true: já decidiu o destino (Main/Error/Login) → o fluxo deve PARAR aqui.
     *  - false: DNS salva falhou → o chamador deve fazer o fallback para o DnsChecker.
     */
    private suspend fun checkSavedDns(username: String, password: String, savedBaseUrl: String): Boolean {
        // Any exception, such as a network error or unparseable JSON, returns false so onCreate
        // moves on to the fallback.
        return try {
            Log.d("SplashCheck", "Tentando validar DNS salvo com as credenciais...")

            // Garante que estamos chamando a API na DNS salva
            applyBaseUrl(savedBaseUrl)

            val response = RetrofitClient.getApiForUrl(savedBaseUrl).getUserInfo(username, password)

            if (!response.isSuccessful) {
                Log.d("SplashCheck", "Falha HTTP ao validar DNS salva; tentando DnsChecker.")
                return false
            }

            val responseBody = response.body()
            if (responseBody == null) {
                Log.d("SplashCheck", "Corpo nulo ao validar DNS salva; tentando DnsChecker.")
                return false
            }

            // use closes the body after its single read, since string() consumes the stream.
            val jsonString = responseBody.use { it.string() }
            val userApiResponse = Gson().fromJson(jsonString, UserApiResponse::class.java)
            val userInfo = userApiResponse.userInfo

            // A missing userInfo or any status other than "Active", ignoring case, logs out;
            // returning true keeps onCreate from running the fallback.
            if (userInfo == null || !userInfo.status.equals("Active", ignoreCase = true)) {
                Toast.makeText(this, "Sua conta foi desativada ou a sessão expirou.", Toast.LENGTH_LONG).show()
                logoutAndNavigateToLogin()
                return true
            }

            // Conta ativa — salva os dados
            val expDate = userInfo.exp_date
            // exp_date is in seconds and Date needs milliseconds, so 1700000000 becomes
            // 1700000000000; a null expiry skips the expiry check and is stored as 0.
            val expirationDate = expDate?.let { Date(it * 1000) }
            sharedPreferences.edit()
                .putLong("EXP_DATE", expDate ?: 0L)
                .putString("USER_STATUS", userInfo.status)
                .putBoolean("isLoggedIn", true) // Salva que o usuário está logado
                .putString("baseUrl", savedBaseUrl) // --- SALVA APENAS A URL VÁLIDA ---
                .apply()
            CacheManager.saveUserInfo(this, userInfo)

            // The expiry check runs after the account data is saved; the logout that follows
            // clears that data again.
            if (expirationDate != null && expirationDate.before(Date())) {
                Toast.makeText(this, "Sua assinatura expirou.", Toast.LENGTH_LONG).show()
                logoutAndNavigateToLogin()
                return true
            }

            // Com base válida, checar se há streams suficientes no cache
            val cachedStreams = CacheManager.loadStreams(this)
            // At least five cached streams are required; with four or none the app goes straight
            // to ErrorActivity without the DnsChecker recheck.
            if (cachedStreams != null && cachedStreams.size >= 5) {

                // Revalida a DNS via DnsChecker
                DnsChecker.checkAndUpdateDns(sharedPreferences) { panelBaseUrl ->
                    lifecycleScope.launch {
                        // The client is reconfigured only when the checker returns a URL different
                        // from the one already applied.
                        if (panelBaseUrl != savedBaseUrl) applyBaseUrl(panelBaseUrl)
                        navigateToMainAfterDelay()
                    }
                }

                // A navegação fica a cargo do callback do DnsChecker
                return true
            } else {
                Log.d("SplashCheck", "Streams inválidas ou insuficientes - indo para ErrorActivity (DNS salvo válido).")
                navigateToError() // decisão imediata sem atraso
                return true
            }

        } catch (e: Exception) {
            Log.d("SplashCheck", "Erro ao validar DNS salva: ${e.message}. Vai tentar DnsChecker.")
            return false
        }
    }

    /**
     * Clears the cache and every key in the preferences file, including the credentials, so the
     * next launch takes the no-login branch.
     */
    private fun logoutAndNavigateToLogin() {
        Log.d("SplashCheck", "Limpando todos os dados do usuário e deslogando.")
        CacheManager.clearCache(this)
        sharedPreferences.edit().clear().apply()
        navigateToLoginAfterDelay()
    }

    /**
     * Waits 2000 ms; NEW_TASK with CLEAR_TASK leaves the login screen alone on the back stack.
     */
    private fun navigateToLoginAfterDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }, 2000)
    }

    /**
     * Waits 5000 ms, longer than the login route, before opening the main screen in a cleared
     * task.
     */
    private fun navigateToMainAfterDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
            finish()
        }, 5000) // 5 segundos
    }

    /**
     * Unlike the other two routes, this one navigates at once with no delay.
     */
    private fun navigateToError() {
        startActivity(Intent(this, ErrorActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        finish()
    }

    private fun applyBaseUrl(baseUrl: String?) {
        if (!baseUrl.isNullOrBlank()) {
            try {
                // The URL is stored below even if this call throws.
                RetrofitClient.configureRetrofit(baseUrl)
            } catch (_: Exception) {}
            // --- SALVA A URL BASE NO SHARED PREFERENCES ---
            sharedPreferences.edit().putString("baseUrl", baseUrl).apply()
            Log.d("SplashCheck", "Base URL aplicada: $baseUrl")
        } else {
            // A null or blank URL leaves both the client and the stored value unchanged.
            Log.w("SplashCheck", "Base URL vazia; mantendo a atual.")
        }
    }
}
